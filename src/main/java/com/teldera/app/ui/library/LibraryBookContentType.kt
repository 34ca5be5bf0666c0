/*
 * Turns a per-book content-type function into a lookup by list index.
 */
package com.teldera.app.ui.library

import com.teldera.app.data.db.BookWithStats

internal class LibraryBookContentType(
    private val contentType: (BookWithStats) -> Any?,
    private val items: List<BookWithStats>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
