/*
 * Pairs one tag string with the list of BookWithStats entries grouped under it.
 */
package com.teldera.app.ui.library

import com.teldera.app.data.db.BookWithStats

internal data class BookTagGroup(
    val tag: String,
    val books: List<BookWithStats>
)
