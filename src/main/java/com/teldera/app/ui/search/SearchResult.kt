package com.teldera.app.ui.search

/** 全书搜索结果一行：章节标题 + 命中节选。 */
data class SearchResult(
    val chapterId: String,
    val title: String,
    val wordCount: Long,
    val snippet: String,
    val kind: Int,
)
