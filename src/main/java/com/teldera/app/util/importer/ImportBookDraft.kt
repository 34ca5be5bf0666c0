package com.teldera.app.util.importer

/** 待导入的一本书：正文章节 [chapters] 与相关内容 [related]。 */
data class ImportBookDraft(
    val title: String,
    val chapters: List<ImportChapterDraft> = emptyList(),
    val related: List<ImportChapterDraft> = emptyList(),
    val warnings: List<String> = emptyList(),
    val sourceNote: String = "",
    val id: String? = null,
    val tags: String = "",
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)

/**
 * 没有正文章节时是否补一个空白第 1 章：新书需要；带 id 的书（从备份恢复）按原样保留。
 */
fun ImportBookDraft.needsPlaceholderChapter(): Boolean = id == null
