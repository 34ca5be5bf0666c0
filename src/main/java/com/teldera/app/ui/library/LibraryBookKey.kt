/*
 * Turns a per-book key function into a lookup by list index.
 */
package com.teldera.app.ui.library

import com.teldera.app.data.db.BookWithStats

internal class LibraryBookKey(
    private val key: (BookWithStats) -> Any,
    private val items: List<BookWithStats>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
