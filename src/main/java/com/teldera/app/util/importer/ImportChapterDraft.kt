package com.teldera.app.util.importer

/** 待导入的一章。 */
data class ImportChapterDraft(
    val title: String,
    val content: String,
    val id: String? = null,
    val sortOrder: Int? = null,
    val pinned: Boolean = false,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)
