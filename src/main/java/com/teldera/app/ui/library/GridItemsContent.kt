/*
 * Returns the per-index item content of a lazy grid: it casts the entry at that index to
 * BookWithStats and renders it as a BookGridCard with a remembered open action.
 */
package com.teldera.app.ui.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.teldera.app.data.db.BookWithStats

fun GridItemsContent(
    items: List<Any?>,
    onOpenBook: (bookId: String) -> Unit,
    hideBookInfo: State<Boolean>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val book = items.get(index) as BookWithStats
    val hideInfo = hideBookInfo.value
    // 点击回调按 onOpenBook 与当前书缓存，避免每次重组都新建。
    val onOpen: () -> Unit = remember(onOpenBook, book) { OpenBookAction(onOpenBook, book) }
    BookGridCard(book, hideInfo, onOpen)
}
