package com.teldera.app.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.teldera.app.data.db.BookWithStats

internal class NestedLibraryBookItemContent(
    private val items: List<BookWithStats>,
    private val onOpenBook: (BookWithStats) -> Unit,
    private val hideBookInfo: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must lie within items, which is the list captured at construction, or this throws.
        val book = items[index]
        // Reading hideBookInfo.value inside the composable lets each card recompose when the flag
        // flips.
        BookCard(book, hideBookInfo.value) {
            onOpenBook(book)
        }
    }
}
