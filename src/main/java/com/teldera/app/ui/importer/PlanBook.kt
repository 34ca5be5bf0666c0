/*
 * One book in the import preview: its chapters and related items, its selection, metadata carried
 * from backups, and text-source fields used to re-decode a TXT with another encoding.
 */
package com.teldera.app.ui.importer

import java.io.File

data class PlanBook(
    val title: String,
    val chapters: List<PlanChapter>,
    val related: List<PlanChapter>,
    val wordCount: Long,
    val sourceNote: String,
    val warnings: List<String>,
    val selected: Boolean,
    val id: String? = null,
    val tags: String = "",
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val textSourceFile: File? = null,
    val textSourceName: String? = null,
    val textSourceMarkdown: Boolean = false,
    val encodingName: String? = null,
    val encodingOptions: List<String> = emptyList(),
)
