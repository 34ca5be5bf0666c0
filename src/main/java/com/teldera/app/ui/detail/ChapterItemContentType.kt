/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package com.teldera.app.ui.detail

class ChapterItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
