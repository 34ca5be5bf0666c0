/*
 * Groups the callbacks for chapter menu actions; each receives the affected chapter except onSort,
 * which takes no argument.
 */
package com.teldera.app.ui.detail

import com.teldera.app.data.db.entity.ChapterEntity

internal class ChapterMenuActions(
    val onTogglePin: (ChapterEntity) -> Unit,
    val onMove: (ChapterEntity) -> Unit,
    val onRename: (ChapterEntity) -> Unit,
    val onSort: () -> Unit,
    val onExport: (ChapterEntity) -> Unit,
    val onDelete: (ChapterEntity) -> Unit
)
