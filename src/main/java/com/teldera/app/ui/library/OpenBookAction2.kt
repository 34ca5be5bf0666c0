package com.teldera.app.ui.library

import com.teldera.app.data.db.BookWithStats

/**
 * Click callback that passes only the captured item's book id to onOpenBook.
 */
internal class OpenBookAction2(
    private val onOpenBook: (String) -> Unit,
    private val item: BookWithStats,
) : () -> Unit {
    override fun invoke(): Unit = onOpenBook(item.book.id)
}
