/*
 * Reads a chapter's preview text; a missing content reference or any read failure yields an empty
 * string.
 */
package com.teldera.app.ui.importer

import com.teldera.app.util.importer.PlanContentLoader

internal suspend fun PlanChapter.loadedText(): String {
    val ref = contentRef ?: return ""
    return runCatching { PlanContentLoader().use { it.readPreview(ref) } }
        .getOrDefault("")
}
