/*
 * Draws the library entry at an index as a BookCard, with a callback that opens that book.
 */
package com.teldera.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.teldera.app.data.db.BookWithStats

internal class LibraryBookItemContent(
    private val items: List<BookWithStats>,
    private val onOpenBook: (BookWithStats) -> Unit,
    private val hideBookInfo: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The book is captured here, so the callback opens the book at this index when the item
        // was composed.
        val book = items[index]
        // hideBookInfo.value is read during composition, so changing that state recomposes the
        // card.
        BookCard(book, hideBookInfo.value) {
            onOpenBook(book)
        }
    }
}
