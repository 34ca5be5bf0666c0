/*
 * One book as shown in a backup preview, with its chapter and related entry lists, warnings and
 * source note.
 */
package com.teldera.app.util.importer

data class BackupPreviewBook(
    val id: String?,
    val title: String,
    val tags: String,
    val createdAt: Long?,
    val updatedAt: Long?,
    val chapters: List<BackupPreviewChapter>,
    val related: List<BackupPreviewChapter>,
    val warnings: List<String>,
    val sourceNote: String
)
