/*
 * Holds the chapter list of one book and kind for a drag-to-reorder screen, fed from the
 * repository's chapter flow. A drag session runs startDrag, then any number of move calls, then
 * finishDrag. While the dragging flag is set, database emissions are dropped so local moves are
 * not overwritten. finishDrag saves the ids in their current order and, if the save throws,
 * reloads the stored order.
 */
package com.teldera.app.ui.sort

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.AppErrorBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 章节排序：bookId + kind 定位当前章节列表。 */
class ChapterSortViewModel(
    private val repository: WriterRepository,
    private val bookId: String,
    private val kind: Int,
) : ViewModel() {

    /** 拖拽进行中：忽略 DB 流推回的中间状态，避免打乱 UI 中的排序。 */
    private var dragging = false

    private val _chapters = MutableStateFlow<List<ChapterEntity>>(emptyList())
    val chapters: StateFlow<List<ChapterEntity>> = _chapters.asStateFlow()

    init {
        viewModelScope.launch {
            repository.observeChapters(bookId, kind)
                .catch { e ->
                    Log.e(
                        TAG,
                        "观察章节排序失败 bookId=$bookId kind=$kind",
                        e,
                    )
                }
                .collect { list ->
                    if (!dragging) _chapters.value = list
                }
        }
    }

    /** 进入拖拽会话。 */
    fun startDrag() {
        dragging = true
    }

    fun move(from: Int, to: Int) {
        val list = _chapters.value.toMutableList()
        // Out-of-range or equal indices do nothing; for [A, B, C], move(0, 2) removes A to give
        // [B, C] and inserts it at index 2, giving [B, C, A].
        if (from !in list.indices || to !in list.indices || from == to) return
        val item = list.removeAt(from)
        list.add(to, item)
        _chapters.value = list
    }

    /** 持久化排序并解除拖拽锁定。保存失败时回滚到数据库中的顺序。 */
    fun finishDrag() {
        // The lock is cleared first, so the next database emission replaces the local list again.
        dragging = false
        val newOrder = _chapters.value.map { it.id }
        viewModelScope.launch {
            try {
                repository.reorderChapters(newOrder)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a failed
                // save.
                throw ce
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "保存章节顺序失败 bookId=$bookId kind=$kind",
                    e,
                )
                AppErrorBus.show("保存失败，请检查存储空间或稍后重试")
                // 回滚：从 DB 读取当前真实顺序，保证 UI 不欺骗用户。
                runCatching { repository.observeChapters(bookId, kind).first() }
                    .onSuccess { _chapters.value = it }
            }
        }
    }

    private companion object {
        const val TAG = "ChapterSortViewModel"
    }
}
