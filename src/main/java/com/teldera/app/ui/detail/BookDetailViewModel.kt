/*
 * Holds the state behind one book's detail screen and routes its edits to WriterRepository. Three
 * collectors started in init watch the book, its main chapters (kind 0) and its related items
 * (kind 1), and each merges its own fields into one StateFlow. Edit methods run through
 * launchWrite or an equivalent try block. Failures go to the logs and to a conflated saveErrors
 * signal or AppErrorBus. Tag and title edits update the state first and put the old values back if
 * the write throws.
 */
package com.teldera.app.ui.detail

import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.AppErrorBus
import com.teldera.app.util.ChapterExporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

class BookDetailViewModel(
    private val repository: WriterRepository,
    private val bookId: String
) : ViewModel() {

    /**
     * The three init collectors each write separate fields of this state. The optimistic edits
     * below also change title and tags here before the repository confirms them.
     */
    private val _state = MutableStateFlow(BookDetailUiState())
    val state: StateFlow<BookDetailUiState> = _state.asStateFlow()
    /**
     * CONFLATED keeps at most one pending signal, so several failures before the UI collects reach
     * it as one event, and trySend never suspends the caller.
     */
    private val saveErrorChannel = Channel<Unit>(Channel.CONFLATED)
    val saveErrors: Flow<Unit> = saveErrorChannel.receiveAsFlow()
    /**
     * Set before the coroutine starts and cleared in finally, so repeated calls while one creation
     * is still running are dropped.
     */
    private var creatingChapter = false

    init {
        // A null book is skipped, so the last known title and cover stay on screen. On error,
        // loading is cleared so the screen does not wait forever.
        viewModelScope.launch {
            repository.observeBook(bookId)
                .catch { e ->
                    Log.e(TAG, "$bookId", e)
                    _state.update { it.copy(loading = false) }
                }
                .collect { book ->
                    if (book != null) {
                        _state.update {
                            it.copy(
                                title = book.title,
                                tags = parseTags(book.tags),
                                coverPath = book.coverPath,
                                createdAt = book.createdAt,
                                updatedAt = book.updatedAt
                            )
                        }
                    }
                }
        }
        // The first emission clears loading, even if it is an empty list, so the chapter list
        // controls when the screen counts as loaded.
        viewModelScope.launch {
            repository.observeChapters(bookId, ChapterEntity.KIND_CHAPTER)
                .catch { e ->
                    Log.e(TAG, "$bookId", e)
                    _state.update { it.copy(loading = false) }
                }
                .collect { chapters ->
                    _state.update { it.copy(loading = false, chapters = chapters) }
                }
        }
        // 「相关」区：kind 1 的条目，与正文章节分开收集
        viewModelScope.launch {
            // Errors here are only logged and leave loading alone, so a failing related list does
            // not hide the main chapters.
            repository.observeChapters(bookId, ChapterEntity.KIND_RELATED)
                .catch { e -> Log.e(TAG, "$bookId", e) }
                .collect { related ->
                    _state.update { it.copy(related = related) }
                }
        }
    }

    private fun notifySaveError() {
        saveErrorChannel.trySend(Unit)
    }

    /** 写操作统一异常兜底：记录日志并通过 saveErrors 提示操作未成功。 */
    private fun launchWrite(block: suspend () -> Unit) {
        // Cancellation is rethrown so that stopping viewModelScope is not reported as a failed
        // save. Any other exception is logged and sent once through saveErrors.
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "", e)
                notifySaveError()
            }
        }
    }

    fun createChapter(title: String, kind: Int = ChapterEntity.KIND_CHAPTER, onCreated: (String) -> Unit = {}) {
        // The guard is checked and set on the calling thread before launching, so only one create
        // runs at a time. onCreated gets the new id and runs only on success.
        if (creatingChapter) return
        creatingChapter = true
        viewModelScope.launch {
            try {
                // kind：0 正文章节（默认）/ 1「相关」文件
                val chapter = repository.createChapter(bookId, title, kind)
                onCreated(chapter.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "$bookId", e)
                notifySaveError()
            } finally {
                creatingChapter = false
            }
        }
    }

    fun renameChapter(chapterId: String, title: String) {
        // An empty or whitespace-only title does nothing: nothing is written and no error is
        // signalled.
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        launchWrite { repository.renameChapter(chapterId, trimmed) }
    }

    fun deleteChapter(chapterId: String) {
        launchWrite { repository.deleteChapter(chapterId) }
    }

    fun deleteBook(onDeleted: () -> Unit) {
        viewModelScope.launch {
            try {
                repository.deleteBook(bookId)
                onDeleted()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "删除本书失败 bookId=$bookId", e)
                notifySaveError()
            }
        }
    }

    /** 把一条目在「正文章节」（kind 0）和「相关」（kind 1）之间移动归类。 */
    fun moveToKind(chapterId: String, targetKind: Int) {
        launchWrite { repository.moveItemToKind(chapterId, targetKind) }
    }

    /**
     * 读取一条目的标题与正文，组装成导出文本后交给 [onReady]。组装放到 Default 调度器。
     */
    fun loadChapterForExport(chapterId: String, onReady: (title: String, text: String) -> Unit) {
        viewModelScope.launch {
            try {
                // The title comes from the current state snapshot across both lists. An id not
                // found there gives an empty title, and the export still goes ahead with the
                // repository content.
                val title = (_state.value.chapters + _state.value.related)
                    .firstOrNull { it.id == chapterId }?.title.orEmpty()
                val content = repository.content(chapterId)
                // Building the text is moved to the Default dispatcher. onReady is then called
                // back in the launching context.
                val text = withContext(Dispatchers.Default) {
                    ChapterExporter.buildText(title, content)
                }
                onReady(title, text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "$chapterId", e)
                AppErrorBus.show("")
            }
        }
    }

    /**
     * 读取整本的正文章节（kind 0）与相关文件（kind 1）的标题和正文，交给 [onReady]。
     */
    fun loadBookContent(onReady: (bookTitle: String, chapters: List<Pair<String, String>>, related: List<Pair<String, String>>) -> Unit) {
        viewModelScope.launch {
            try {
                val entries = repository.allContent(bookId)
                val title = _state.value.title.ifBlank { "" }
                // Entries are split by kind in the order allContent returns them, and null content
                // becomes an empty string.
                onReady(title, entries.filter { it.kind == ChapterEntity.KIND_CHAPTER }.map { it.title to (it.content ?: "") },
                    entries.filter { it.kind == ChapterEntity.KIND_RELATED }.map { it.title to (it.content ?: "") })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "读取整本书导出内容失败 bookId=$bookId", e)
                AppErrorBus.show("")
            }
        }
    }

    /** 置顶 / 取消置顶。置顶上限 [MAX_PINNED]：已满时不写库，改调 [onFull]。 */
    fun togglePin(chapterId: String, onFull: () -> Unit = {}) {
        // An id not found in either list returns quietly. Unpinning is never limited; only a new
        // pin is checked against the limit.
        val chapter = (_state.value.chapters + _state.value.related).firstOrNull { it.id == chapterId }
            ?: return
        if (!chapter.pinned) {
            // The count covers both lists. For example, 2 pinned chapters plus 1 pinned related
            // item gives 3, so a fourth pin calls onFull and nothing is written.
            val pinned = (_state.value.chapters + _state.value.related).count { it.pinned }
            if (pinned >= MAX_PINNED) {
                onFull()
                return
            }
        }
        launchWrite { repository.setChapterPinned(chapterId, !chapter.pinned) }
    }

    fun updateTags(rawInput: String) {
        val parsed = parseTags(rawInput)
        val old = _state.value.tags
        // 标签变更即时反映到界面，再写库；写库失败时回到原值并上抛，由 launchWrite 统一展示提示。
        _state.update { it.copy(tags = parsed) }
        launchWrite {
            try {
                repository.updateBookTags(bookId, parsed.joinToString(separator = ""))
            } catch (e: Exception) {
                _state.update { it.copy(tags = old) }
                throw e
            }
        }
    }

    /**
     * Pieces are trimmed, empty ones are dropped, and repeats are removed, keeping the first one.
     * For example, pieces " a", "a" and "" give ["a"].
     */
    private fun parseTags(raw: String): List<String> {
        return raw.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /** 同时更新本书名与标签；标题为空时不写库，避免书名被抹掉。写库失败时回滚上抛。 */
    fun updateBookInfo(title: String, tagsInput: String) {
        val trimmed = title.trim()
        // A blank title stops the whole update, so tags are not saved either.
        if (trimmed.isEmpty()) return
        val tags = parseTags(tagsInput)
        val oldTitle = _state.value.title
        val oldTags = _state.value.tags
        // Title and tags change together, and on failure both go back to the values captured just
        // above.
        _state.update { it.copy(title = trimmed, tags = tags) }
        launchWrite {
            try {
                repository.updateBookInfo(bookId, trimmed, tags.joinToString(separator = ""))
            } catch (e: Exception) {
                _state.update { it.copy(title = oldTitle, tags = oldTags) }
                throw e
            }
        }
    }

    fun updateCover(uri: Uri) {
        launchWrite {
            // After the cover write, the book is read again so coverPath and updatedAt match the
            // stored row. If the book is null, the state is left as it is.
            repository.updateCover(bookId, uri)
            // 封面变了，同步 coverPath 与 updatedAt。
            repository.book(bookId)?.let { book ->
                _state.update { it.copy(coverPath = book.coverPath, updatedAt = book.updatedAt) }
            }
        }
    }

    fun clearCover() {
        launchWrite {
            // Same refresh as updateCover, so a cleared cover shows the stored coverPath and
            // updatedAt.
            repository.clearCover(bookId)
            repository.book(bookId)?.let { book ->
                _state.update { it.copy(coverPath = book.coverPath, updatedAt = book.updatedAt) }
            }
        }
    }

    companion object {
        /**
         * togglePin checks this limit against the number of pinned items in chapters and related
         * together.
         */
        const val MAX_PINNED = 3
        private const val TAG = "BookDetailViewModel"
    }
}
