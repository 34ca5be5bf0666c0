/*
 * Backs the library screen. The layout choice is read from prefs once at construction, and
 * afterwards both prefs and the flow are written together. Books come from combining the
 * repository's live list with the saved order ids, so a change to either re-sorts the list. Writes
 * run through launchWrite, which logs any failure and shows a message instead of crashing. Quick
 * creation also reports failures that way, and a flag blocks repeat taps until the current
 * creation finishes.
 */
package com.teldera.app.ui.library

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.LibraryLayout
import com.teldera.app.data.LibraryOrder
import com.teldera.app.data.LibraryPrefs
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.BookWithStats
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.AppErrorBus
import com.teldera.app.util.ExportBookData
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val repository: WriterRepository,
    private val prefs: LibraryPrefs,
) : ViewModel() {
    private companion object {
        const val TAG = "LibraryViewModel"
    }

    private val _layout = MutableStateFlow(prefs.layout)
    val layout: StateFlow<LibraryLayout> = _layout.asStateFlow()

    // 观察书架，并按 LibraryOrder 保存的顺序排列。
    // 观察出错时降级为空列表 + 日志，不让异常向上抛出
    val books: StateFlow<List<BookWithStats>> =
        combine(repository.observeBooks(), LibraryOrder.ids) { books, order ->
            LibraryOrder.applyOrder(books, order)
        }
            .catch { Log.e(TAG, "观察书架失败", it); emit(emptyList()) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setLayout(layout: LibraryLayout) {
        // Prefs are written before the flow is updated, so the persisted layout and the exposed
        // layout stay equal.
        prefs.layout = layout
        _layout.value = layout
    }

    /** 导出数据快照：书名 + kind=0 与 kind=1 两类内容的（标题, 正文）列表；书不存在时返回 null。 */
    suspend fun loadBookForExport(bookId: String): ExportBookData? {
        // An unknown book returns null before any content is loaded.
        val book = repository.book(bookId) ?: return null
        val rows = repository.allContent(bookId)
        // Content with a null body becomes an empty string, and rows of any other kind are left
        // out of both lists.
        return ExportBookData(
            book.title,
            rows.filter { it.kind == ChapterEntity.KIND_CHAPTER }.map { it.title to (it.content ?: "") },
            rows.filter { it.kind == ChapterEntity.KIND_RELATED }.map { it.title to (it.content ?: "") },
        )
    }

    /** 写库一律走这里：失败只记录日志并给可见提示，不向上抛出 */
    private fun launchWrite(operation: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                operation()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of being
                // reported as a failed save.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "书架写库失败", e)
                AppErrorBus.show("保存失败，请检查存储空间或稍后重试")
            }
        }
    }

    fun createBook(title: String) {
        // A blank title trims to empty and returns without writing, for example "  " becomes "".
        val trimmed = title.trim().ifEmpty { return }
        launchWrite { repository.createBook(trimmed) }
    }

    /**
     * 快捷创建：以当前时间作为书名建书并附带一篇灵感章节，成功后回调书/章 ID。
     * 连点防护：创建未完成期间再次点击忽略，避免连建多本书。
     */
    private var creating = false

    fun quickCreateInspiration(onCreated: (bookId: String, chapterId: String) -> Unit) {
        if (creating) return
        creating = true
        viewModelScope.launch {
            runCatching {
                val now = LocalDateTime.now()
                repository.createBookWithInspiration(quickCreateBookTitle(now))
            }.onSuccess { created ->
                onCreated(created.bookId, created.chapterId)
            }.onFailure {
                // Cancellation (the view model cleared) is not a failure: it ends the coroutine quietly.
                if (it is CancellationException) throw it
                // 失败只记录日志并提示，不崩溃
                Log.e(TAG, "快捷创建失败", it)
                AppErrorBus.show("保存失败，请检查存储空间或稍后重试")
            }
            // The flag is reset after either success or an ordinary failure, so the next tap can
            // create again.
            creating = false
        }
    }

    fun setCover(bookId: String, uri: Uri) {
        launchWrite { repository.updateCover(bookId, uri) }
    }
}

/**
 * 快捷创建时的默认书名：按当前时间生成，格式为 yyyy-MM-dd HH:mm。
 */
private val QUICK_CREATE_TITLE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

/**
 * The pattern gives a 16-character, zero-padded, 24-hour title, and Locale.ROOT keeps the digits
 * independent of the device locale.
 */
fun quickCreateBookTitle(now: LocalDateTime): String = now.format(QUICK_CREATE_TITLE_FORMAT)
