/*
 * Holds one book's detail screen state; the counts, word totals and pinned list are computed from
 * the chapter and related lists on each read, so they need no separate updating.
 */
package com.teldera.app.ui.detail

import com.teldera.app.data.db.entity.ChapterEntity

data class BookDetailUiState(
    val loading: Boolean = true,
    val title: String = "",
    val tags: List<String> = emptyList(),
    val coverPath: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val chapters: List<ChapterEntity> = emptyList(),
    // 关联内容：独立于正文单独统计字数。
    val related: List<ChapterEntity> = emptyList()
) {
    val chapterCount: Int get() = chapters.size
    /**
     * Summed as Long, so an empty list gives 0.
     */
    val totalWords: Long get() = chapters.sumOf { it.wordCount }
    val relatedCount: Int get() = related.size
    val relatedTotalWords: Long get() = related.sumOf { it.wordCount }
    /** 正文和关联内容都参与统一置顶项顺序。 */
    val pinnedItems: List<ChapterEntity> get() = (chapters + related).filter { it.pinned }
}
