package com.teldera.app.data.db

/** 搜索用的一行：标题、字数、类型与内容。 */
data class ChapterSearchRow(
    val id: String,
    val title: String,
    val wordCount: Long,
    val kind: Int,
    val content: String?,
)
