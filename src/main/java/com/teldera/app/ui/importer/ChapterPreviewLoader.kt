package com.teldera.app.ui.importer

import com.teldera.app.util.importer.PlanContentLoader

private suspend fun loadChapterPreview(chapter: PlanChapter): String {
    val ref = chapter.contentRef ?: return ""
    // Closes the loader after each read; a missing ref or any failure yields an empty preview.
    return runCatching { PlanContentLoader().use { it.readPreview(ref) } }
        .getOrDefault("")
}
