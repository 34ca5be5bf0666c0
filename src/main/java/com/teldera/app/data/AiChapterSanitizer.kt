/*
 * Cleans a batch of chapter drafts before they are appended, keeping their order and copying each
 * draft with a unique, trimmed title.
 */
package com.teldera.app.data

import com.teldera.app.util.importer.ImportChapterDraft

/**
 * 追加章节前的整理：去掉标题与正文都为空的稿，标题去首尾空白；
 * 与已有标题（或本批前面的标题）重名时按「X (2)」「X (3)」加后缀。
 */
internal object AiChapterSanitizer {
    fun prepareAppend(drafts: List<ImportChapterDraft>, existingTitles: List<String>): List<ImportChapterDraft> {
        val used = existingTitles.map { it.trim() }.toMutableSet()
        return drafts.filter { it.title.isNotBlank() || it.content.isNotBlank() }.map { draft ->
            val base = draft.title.trim()
            var title = base
            var n = 2
            // An empty title never gets a suffix. With "A" and "A (2)" already taken, a draft
            // titled "A" becomes "A (3)".
            while (base.isNotEmpty() && title in used) {
                title = "$base ($n)"
                n++
            }
            used.add(title)
            draft.copy(title = title)
        }
    }
}
