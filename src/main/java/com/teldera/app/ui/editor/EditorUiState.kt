package com.teldera.app.ui.editor

import com.teldera.app.data.db.entity.ChapterEntity

/** 编辑器 UI 状态。 */
data class EditorUiState(
    val loaded: Boolean = false,
    val loadError: Boolean = false,
    val chapters: List<ChapterEntity> = emptyList(),
    val related: List<ChapterEntity> = emptyList(),
    val currentChapterId: String? = null,
    val chapterTitle: String = "",
    /** 当前章节文本。 */
    val text: String = "",
    /** 载入代次。 */
    val textRevision: Int = 0,
    /** 当前章节总字数。 */
    val wordCount: Long = 0,
    val saving: Boolean = false,
    val lastSavedAt: Long? = null,
)
