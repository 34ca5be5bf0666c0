/*
 * Runs a whole-book chapter search on demand and publishes its progress and results through one
 * state flow. onQueryChange only stores the text. search trims the stored query and cancels any
 * earlier lookup. It then runs one repository query in viewModelScope, and each row becomes a
 * SearchResult with a snippet cut around the match.
 */
package com.teldera.app.ui.search

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.util.AppErrorBus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * **全书**章节搜索（标题 + 正文子串）。
 *
 * 命中内容通过 snippet（正文节选）展示。
 */
class ChapterSearchViewModel(
    private val repository: WriterRepository,
    private val bookId: String,
) : ViewModel() {

    /**
     * Every change goes through update, which replaces the state with a copy so other fields are
     * kept.
     */
    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /**
     * Holds the running lookup so that a later search, or an emptied query, can cancel it first.
     */
    private var searchJob: Job? = null

    fun onQueryChange(query: String) {
        _state.update { it.copy(query = query) }
    }

    /** 手动触发检索（不做输入防抖），空词则清空结果。 */
    fun search() {
        val q = _state.value.query.trim()
        // Cancelling before the empty check means clearing the query also stops a search in
        // flight, so late results cannot overwrite the reset state.
        searchJob?.cancel()
        if (q.isEmpty()) {
            _state.update { it.copy(results = emptyList(), hasSearched = false, searching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            _state.update { it.copy(searching = true) }
            try {
                val rows = repository.searchChapters(bookId, q)
                _state.update {
                    it.copy(
                        searching = false,
                        hasSearched = true,
                        results = rows.map { r ->
                            SearchResult(
                                chapterId = r.id,
                                title = r.title,
                                wordCount = r.wordCount,
                                snippet = makeSnippet(r.content ?: "", q),
                                kind = r.kind,
                            )
                        },
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer search ends the coroutine quietly
                // instead of being logged and reported as a failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "全书搜索失败 bookId=$bookId", e)
                AppErrorBus.show("搜索失败，请稍后重试")
                // A failure still marks the search as done, with no results.
                _state.update { it.copy(searching = false, hasSearched = true, results = emptyList()) }
            }
        }
    }

    /**
     * 在正文中定位关键词首次出现位置（忽略大小写），截取前后各 20 字作为节选（替换换行为空格）。
     * 正文不含 query 时取正文前 40 字作节选。
     */
    private fun makeSnippet(content: String, query: String): String {
        if (content.isEmpty()) return ""
        val idx = content.indexOf(query, ignoreCase = true)
        // Without a match, the first 40 characters are shown with line breaks as spaces and no
        // ellipsis.
        if (idx < 0) return content.take(40).replace('\n', ' ').trim()
        // Example: with a 2-character query at index 5 in 100 characters, start becomes 0 and end
        // becomes 27. The snippet then has no leading ellipsis but gets a trailing one.
        val start = (idx - 20).coerceAtLeast(0)
        val end = (idx + query.length + 20).coerceAtMost(content.length)
        val prefix = if (start > 0) "…" else ""
        val suffix = if (end < content.length) "…" else ""
        return prefix + content.substring(start, end).replace('\n', ' ') + suffix
    }

    private companion object {
        const val TAG = "ChapterSearchViewModel"
    }
}
