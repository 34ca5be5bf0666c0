/*
 * One chapter entry in a backup preview, tied to its archive entry name, with ordering and word
 * count.
 */
package com.teldera.app.util.importer

data class BackupPreviewChapter(
    val id: String?,
    val title: String,
    val entryName: String,
    val sortOrder: Int?,
    val pinned: Boolean,
    val createdAt: Long?,
    val updatedAt: Long?,
    val wordCount: Long
)
