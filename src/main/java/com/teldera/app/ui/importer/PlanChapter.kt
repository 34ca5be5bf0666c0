/*
 * One preview chapter: its text is either held in content or, for backup entries, left empty and
 * reached through contentRef, which isLazy reports.
 */
package com.teldera.app.ui.importer

import com.teldera.app.util.importer.LazyContentRef

data class PlanChapter(
    val title: String,
    val content: String,
    val wordCount: Long,
    val selected: Boolean,
    val id: String? = null,
    val sortOrder: Int? = null,
    val pinned: Boolean = false,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val contentRef: LazyContentRef? = null,
) {
    val isLazy: Boolean get() = contentRef != null
}
