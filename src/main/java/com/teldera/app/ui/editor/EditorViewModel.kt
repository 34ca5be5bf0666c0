/*
 * Holds one book's editing session: it loads a starting chapter, mirrors typed text into a
 * StateFlow, and writes changes back through the repository. Every write goes through persist,
 * which runs under saveMutex and compares the in-memory text with savedText, the last text known
 * to match storage. Because of that, debounced autosave, explicit flushes and the saves done
 * before switching, creating or moving cannot overlap. Whole-text replacements bump textRevision,
 * while typing does not, so the editor can tell an external reset from its own input. Save-type
 * failures surface once per failure streak through saveErrors, and read failures go to
 * AppErrorBus.
 */
package com.teldera.app.ui.editor

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.WordCount
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 编辑器：正文、多章节与相关内容。
 * - 正文/相关内容均为书内章节（kind），独立保存。
 * - 自动保存：输入停顿 [SAVE_DELAY_MS] 后落盘；[flush] 立即落盘；[flushNow] 等待落盘完成并返回是否成功。
 * - 字数：用户正文走 [com.teldera.app.util.WordCount] 统一口径。
 */
class EditorViewModel(
    private val repository: WriterRepository,
    private val bookId: String,
    private val initialChapterId: String? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(EditorUiState())
    val state: StateFlow<EditorUiState> = _state.asStateFlow()

    /**
     * Last text loaded from or written to storage for the current chapter: persist skips writing
     * when the text equals it, and reloadFromDiskIfChanged refuses to overwrite the text when the
     * two differ.
     */
    private var savedText: String = ""
    /** 自动保存任务 */
    private var saveJob: Job? = null

    /** 串行化一切正文落盘，保证多路径（节流/切章/返回/退出）不会并发写同一章。 */
    private val saveMutex = Mutex()

    /** 保存失败事件（未消费的重复事件会合并）。 */
    private val saveErrorChannel = Channel<Unit>(Channel.CONFLATED)

    /** 保存失败事件，供界面收集后提示。 */
    val saveErrors: Flow<Unit> = saveErrorChannel.receiveAsFlow()

    /**
     * Each keystroke restarts an 800 ms timer, so a save happens 800 ms after the last change
     * rather than on every character.
     */
    private companion object { const val TAG = "EditorViewModel"; const val SAVE_DELAY_MS = 800L }

    /** 在下次保存成功前只提示一次，避免连续失败时重复提示。 */
    private var saveErrorNotified = false
    /**
     * The flag is only reset by a successful persist, so failures from creating, renaming or
     * moving also stay silenced until a save succeeds. trySend on a conflated channel never
     * suspends.
     */
    private fun notifySaveError() {
        if (saveErrorNotified) return
        saveErrorNotified = true
        saveErrorChannel.trySend(Unit)
    }

    /**
     * The three coroutines run concurrently, so the chapter lists may arrive before or after the
     * content. selectChapter later searches both lists.
     */
    init {
        viewModelScope.launch { loadInitialContent() }
        viewModelScope.launch {
            repository.observeChapters(bookId)
                .catch { e -> Log.e(TAG, "观察章节失败 bookId=$bookId", e) } // 数据层异常不致命，保留旧目录
                .collect { all ->
                    _state.update { it.copy(chapters = all) }
                }
        }
        viewModelScope.launch {
            repository.observeChapters(bookId, kind = ChapterEntity.KIND_RELATED)
                .catch { e -> Log.e(TAG, "观察相关失败 bookId=$bookId", e) }
                .collect { all -> _state.update { it.copy(related = all) } }
        }
    }

    /** 用户在加载失败提示上点"重试"：再次尝试加载正文。 */
    fun retryLoad() {
        // After the first tap loadError is already false, so repeated taps cannot start parallel
        // loads.
        if (!_state.value.loadError) return
        _state.update { it.copy(loaded = false, loadError = false) }
        viewModelScope.launch { loadInitialContent() }
    }

    /** 初次进入：解析首个（或指定）章节并加载正文。空书不在此处创建章节。 */
    private suspend fun loadInitialContent() {
        try {
            // Falls back to the first chapter when no id was given or when the lookup returns
            // null.
            val target = initialChapterId?.let { repository.chapter(it) }
                ?: repository.firstChapter(bookId)
            // An empty book ends with loaded true and no current chapter. As a result persist
            // returns false, reload ignores it, and addChapter skips its pre-save.
            if (target == null) {
                _state.update { it.copy(loaded = true, loadError = false) }
                return
            }
            val content = repository.content(target.id)
            // savedText is set before the state update, so the new text immediately counts as
            // saved.
            savedText = content
            _state.update {
                it.copy(
                    loaded = true,
                    loadError = false,
                    currentChapterId = target.id,
                    chapterTitle = target.title,
                    text = content,
                    textRevision = it.textRevision + 1,
                    wordCount = WordCount.count(content),
                )
            }
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce // 结构化并发：绝不吞协程取消
        } catch (e: Exception) {
            // 加载失败：标记 loadError，由界面提供重试入口。
            Log.e(TAG, "加载正文失败 bookId=$bookId", e)
            _state.update { it.copy(loaded = true, loadError = true) }
        }
    }

    /** 用户输入：即时刷新字数+停顿后自动保存。 */
    fun onTextChange(text: String) {
        val wc = WordCount.count(text)
        // Typing leaves textRevision unchanged, unlike the whole-text replacements below.
        _state.update { it.copy(text = text, wordCount = wc) }
        // For example, keystrokes at 0, 300 and 600 ms leave only the last job alive, and it
        // persists at about 1400 ms.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(SAVE_DELAY_MS)
            persist() // 自动保存为节流路径，失败由 persist 记录并提示
        }
    }

    /** 立即落盘未保存内容（不等待完成）。 */
    fun flush() {
        // Skips the remaining delay, but the caller gets no result or completion signal.
        saveJob?.cancel()
        saveJob = viewModelScope.launch { persist() }
    }

    /** 取消排队中的自动保存并等待其结束，再落盘；返回是否保存成功。 */
    suspend fun flushNow(): Boolean {
        // Waiting lets a job already inside persist finish first. The following persist then
        // returns true at once if nothing changed since.
        saveJob?.cancelAndJoin()
        saveJob = null
        return persist()
    }

    /** 选择目标章节：先落盘当前，再切换载入新内容。 */
    fun selectChapter(chapterId: String) {
        if (chapterId == _state.value.currentChapterId) return
        saveJob?.cancel()
        viewModelScope.launch {
            // persist also returns false when there is no current chapter, so the switch does not
            // happen then.
            if (!persist()) return@launch // 落盘失败不切章，防止未保存内容被新文本覆盖
            try {
                val st = _state.value
                // An id missing from both lists ends the switch silently, without an error.
                val target = (st.chapters + st.related).firstOrNull { it.id == chapterId } ?: return@launch
                // The content is read before any state change, so a failed read leaves the current
                // chapter fully in place.
                val content = repository.content(target.id)
                savedText = content
                _state.update {
                    it.copy(
                        currentChapterId = target.id,
                        chapterTitle = target.title,
                        text = content,
                        textRevision = it.textRevision + 1,
                        wordCount = WordCount.count(content),
                    )
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.e(TAG, "切换章节失败 chapterId=$chapterId", e)
                com.teldera.app.util.AppErrorBus.show("读取失败，请稍后重试")
            }
        }
    }

    /** 新建下一章（kind：0 正文 / 1 相关），新建后立即切到该空章节。 */
    fun addChapter(kind: Int = ChapterEntity.KIND_CHAPTER) {
        saveJob?.cancel()
        viewModelScope.launch {
            // An empty book has no current chapter and nothing to save before its first chapter.
            if (_state.value.currentChapterId != null && !persist()) return@launch
            try {
                val st = _state.value
                // Numbering comes from the list size at this moment. For example, three chapters
                // give "第 4 章", and an empty related list gives "相关 1".
                val title = if (kind == ChapterEntity.KIND_RELATED) "相关 ${st.related.size + 1}" else "第 ${st.chapters.size + 1} 章"
                val created = repository.createChapter(bookId, title, kind)
                // The new chapter starts empty with savedText "", so nothing is written until the
                // user types. lastSavedAt is cleared because the old value belonged to the
                // previous chapter.
                savedText = ""
                _state.update {
                    it.copy(
                        currentChapterId = created.id,
                        chapterTitle = created.title,
                        text = "",
                        textRevision = it.textRevision + 1,
                        wordCount = 0,
                        lastSavedAt = null,
                    )
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.e(TAG, "新建章节失败 bookId=$bookId", e)
                notifySaveError()
            }
        }
    }

    /** 重命名当前章节标题。 */
    fun renameCurrentChapter(newTitle: String) {
        // The title is trimmed before checking. Blank or unchanged titles are ignored, and so is a
        // call with no current chapter.
        val title = newTitle.trim()
        val st = _state.value
        val id = st.currentChapterId ?: return
        if (title.isEmpty() || title == st.chapterTitle) return
        viewModelScope.launch {
            try {
                repository.renameChapter(id, title)
                // The shown title changes only after the repository accepts the rename.
                _state.update { it.copy(chapterTitle = title) }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.e(TAG, "重命名失败 chapterId=$id", e)
                notifySaveError()
            }
        }
    }

    /**
     * 应用排版结果：整段替换当前正文，立即落盘。
     */
    fun applyTypesetting(newText: String) {
        // Identical text returns early, which avoids bumping the revision and resetting the
        // editor.
        if (newText == _state.value.text) return
        saveJob?.cancel()
        // The revision bump makes the editor take the whole new text, and the save runs at once
        // instead of after the delay.
        _state.update { it.copy(text = newText, textRevision = it.textRevision + 1, wordCount = WordCount.count(newText)) }
        viewModelScope.launch { persist() }
    }

    /**
     * 查找替换：整篇当前正文所有 [find] → [replacement]。返回实际替换处数（0 不写、不落盘）。
     * 替换后立即落盘。
     */
    fun replaceAll(find: String, replacement: String): Int {
        val text = _state.value.text
        // The returned count comes from TextMatch.count, while the substitution itself uses
        // String.replace on every occurrence.
        val n = com.teldera.app.util.TextMatch.count(text, find)
        if (n == 0) return 0
        saveJob?.cancel()
        val newText = text.replace(find, replacement)
        _state.update { it.copy(text = newText, textRevision = it.textRevision + 1, wordCount = WordCount.count(newText)) }
        viewModelScope.launch { persist() }
        return n
    }

    /**
     * 移动选区：把当前章 [start,end) 的正文移到 [targetChapterId]。
     * **先落盘**当前正文，再由仓库执行移动；成功后重载当前正文以反映删除。
     * [onDone] 回传实际移动量（0=未移动或失败）。
     */
    fun moveSelectionTo(targetChapterId: String, start: Int, end: Int, onDone: (Long) -> Unit) {
        // Without a current chapter the method returns before launching, and onDone is never
        // called.
        val sourceId = _state.value.currentChapterId ?: return
        saveJob?.cancel()
        viewModelScope.launch {
            // Saving first means the repository moves from stored text matching what the user
            // sees, so the start and end offsets refer to the same string.
            if (!persist()) { onDone(0); return@launch } // 落盘失败不移动，避免目标章拿到旧正文
            try {
                val moved = repository.moveText(sourceId, start, end, targetChapterId)
                // When nothing was moved, the current text is left as it is and onDone receives
                // that count.
                if (moved > 0) {
                    // 成功：当前正文已删除所选段，重载并整段替换展示。
                    val content = repository.content(sourceId)
                    savedText = content
                    _state.update { it.copy(text = content, textRevision = it.textRevision + 1, wordCount = WordCount.count(content)) }
                }
                onDone(moved)
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.e(TAG, "移动正文失败 sourceId=$sourceId", e)
                notifySaveError()
                onDone(0)
            }
        }
    }

    /** 重新读取当前章磁盘正文；仅当内存与 [savedText] 一致且没有进行中的保存任务时，
     *  用磁盘内容替换展示。 */
    suspend fun reloadFromDiskIfChanged() {
        // The read happens only when the chapter is loaded, no save is running, and the on-screen
        // text matches savedText.
        val st0 = _state.value
        val id = st0.currentChapterId ?: return // 尚无当前章（首次加载失败/无章节），忽略
        if (!st0.loaded) return // 首次加载未完成，由 loadInitialContent 处理
        // 避免覆盖正在编辑/未落盘内容：保存中或内存 != savedText 时跳过
        if (saveJob?.isActive == true || st0.text != savedText) return
        val fresh = try {
            repository.content(id)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            // 重新读取失败：记录并提示用户。
            Log.e(TAG, "重新读取正文失败 chapterId=$id", e)
            com.teldera.app.util.AppErrorBus.show("读取失败，请稍后重试")
            return
        }
        // 挂起读取期间用户可能已继续输入/切章/开始保存；替换前再判一次，
        // 避免旧磁盘内容覆盖新编辑或错用到其他章节。
        val st1 = _state.value
        // The state is checked again after the suspending read, because the user may have switched
        // chapters or typed in the meantime.
        if (st1.currentChapterId != id) return
        if (st1.text != savedText || saveJob?.isActive == true) return
        // When storage already matches the text, the method returns without a revision bump, so
        // the editor is not reset.
        if (fresh == st1.text) return // 外部无新改动，无需触发编辑器重置
        savedText = fresh
        _state.update { it.copy(text = fresh, textRevision = it.textRevision + 1, wordCount = WordCount.count(fresh)) }
    }

    /**
     * 落盘当前正文。返回是否成功（无需保存视作成功；没有当前章时返回 false）。
     * - 串行化：被 [saveMutex] 串行化，flush 与排队节流不会并发写同一章；
     * - 写盘异常（协程取消除外）在此记录并提示，返回 false，不向外抛出。
     */
    private suspend fun persist(): Boolean = saveMutex.withLock {
        // The snapshot is taken inside the lock. Text typed during the write still differs from
        // the new savedText afterwards, so the next persist writes it.
        val st = _state.value
        val id = st.currentChapterId ?: return false
        // Unchanged text counts as success, which lets callers like selectChapter proceed without
        // a write.
        if (st.text == savedText) return true
        _state.update { it.copy(saving = true) }
        return try {
            // The word count from the same snapshot is saved, so it always matches the text
            // written.
            repository.saveChapter(id, st.text, st.wordCount)
            savedText = st.text
            // Resetting the flag means the next failure will raise a fresh notification.
            saveErrorNotified = false // 本次成功：后续若再失败，应重新提示一次
            _state.update { it.copy(saving = false, lastSavedAt = System.currentTimeMillis()) }
            true
        } catch (e: Exception) {
            // The saving flag is cleared before cancellation is rethrown, so a cancelled save does
            // not leave saving set to true.
            _state.update { it.copy(saving = false) }
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.e(TAG, "保存正文失败 chapterId=$id", e)
            notifySaveError()
            false
        }
    }

}
