/*
 * Holds the bookshelf list for drag-to-reorder, built by combining the repository's books with the
 * saved id order from LibraryOrder. As in chapter sorting, startDrag locks out incoming emissions
 * and move rearranges the local list. finishDrag unlocks and hands the resulting book ids to
 * LibraryOrder.setOrder, with no repository write.
 */
package com.teldera.app.ui.sort

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.LibraryOrder
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.BookWithStats
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** 书架排序：拖拽期间锁定 session，完成后写 [LibraryOrder]。 */
class LibrarySortViewModel(
    private val repository: WriterRepository,
) : ViewModel() {

    /** 拖拽进行中：忽略 DB 流推回，避免排序回弹。 */
    private var dragging = false

    private val _books = MutableStateFlow<List<BookWithStats>>(emptyList())
    val books: StateFlow<List<BookWithStats>> = _books.asStateFlow()

    init {
        viewModelScope.launch {
            // An emission from either source recomputes the ordered list, so a change to the
            // stored ids reaches the screen without a new database emission.
            combine(repository.observeBooks(), LibraryOrder.ids) { list, order ->
                LibraryOrder.applyOrder(list, order)
            }
                .catch { e ->
                    Log.e("LibrarySortViewModel", "观察书架排序失败", e)
                }
                .collect { list ->
                    if (!dragging) _books.value = list
                }
        }
    }

    /** 进入拖拽会话。 */
    fun startDrag() {
        dragging = true
    }

    fun move(from: Int, to: Int) {
        val list = _books.value.toMutableList()
        if (from !in list.indices || to !in list.indices || from == to) return
        val item = list.removeAt(from)
        list.add(to, item)
        _books.value = list
    }

    fun finishDrag() {
        dragging = false
        LibraryOrder.setOrder(_books.value.map { it.book.id })
    }
}
