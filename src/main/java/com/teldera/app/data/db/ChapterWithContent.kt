package com.teldera.app.data.db

/** 章节元数据 + 正文。 */
data class ChapterWithContent(
    val id: String,
    val bookId: String,
    val title: String,
    val sortOrder: Int,
    val wordCount: Long,
    val pinned: Boolean,
    val kind: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val content: String?,
)
