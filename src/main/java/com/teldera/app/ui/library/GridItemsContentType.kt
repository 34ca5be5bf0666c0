/*
 * Adapts a per-item contentType function to an index lookup over items.
 */
package com.teldera.app.ui.library

class GridItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(this.items.get(index))
    }
}
