/*
 * Adapts a per-item key function to an index lookup over items, with non-null keys.
 */
package com.teldera.app.ui.library

class GridItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(this.items.get(index))
    }
}
