/*
 * Backs a screen listing leftover statistics of deleted books and lets the user select and clear
 * them. The repository's stream becomes a state flow that shows an empty list on error, while a
 * separate set of selected ids drives clearing, and the selection resets only after the repository
 * call succeeds.
 */
package com.teldera.app.ui.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.DeletedBookRow
import com.teldera.app.util.AppErrorBus
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn

class OcdFriendlyViewModel(
    private val repository: WriterRepository,
) : ViewModel() {

    /** 所有已删书籍的残留统计列表。 */
    val deletedBooks: StateFlow<List<DeletedBookRow>> = repository.observeDeletedBooks()
        .catch { e ->
            Log.e(TAG, "观察已删除书籍失败", e)
            // After an error the stream ends with this empty list, so later changes are not
            // observed.
            emit(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    val selected: StateFlow<Set<String>> = _selected.asStateFlow()

    fun toggle(bookId: String) {
        val current = _selected.value
        _selected.value = if (bookId in current) current - bookId else current + bookId
    }

    fun toggleSelectAll(allBookIds: List<String>) {
        val all = allBookIds.toSet()
        val current = _selected.value
        // Deselects only when every given id is already selected; with a selection of {a} and ids
        // {a,b}, the result is {a,b}.
        _selected.value = if (current.containsAll(all) && all.isNotEmpty()) emptySet() else all
    }

    fun clearSelection() { _selected.value = emptySet() }

    /** 清理所有选中的已删书籍统计。 */
    fun clearSelected(onDone: (Int) -> Unit) {
        // Snapshot taken first, so toggles made while clearing don't change the ids cleared or the
        // count reported.
        val ids = _selected.value.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            try {
                repository.clearDeletedBookStats(ids)
                _selected.value = emptySet()
                onDone(ids.size)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancellation isn't reported as a save failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "清理已删书籍统计失败 count=${ids.size}", e)
                AppErrorBus.show("保存失败，请检查存储空间或稍后重试")
            }
        }
    }

    private companion object {
        const val TAG = "OcdFriendlyViewModel"
    }
}
