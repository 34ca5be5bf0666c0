/*
 * Splits imported text into a chapter title and body: a first line of at most 60 characters
 * becomes the title, and a longer one keeps the whole text as the body under fallbackTitle.
 */
package com.teldera.app.util.importer

object ZipChapterText {
    fun split(text: String, fallbackTitle: String): ImportChapterDraft {
        val input = text.trim()
        if (input.isEmpty()) return ImportChapterDraft(fallbackTitle, "")
        val lines = input.lines()
        val first = lines.first().trim()
        if (first.length > 60) return ImportChapterDraft(fallbackTitle, input)
        val title = first.ifBlank { fallbackTitle }
        val content = lines.drop(1).joinToString("\n").trim()
        return ImportChapterDraft(title, content)
    }

    fun contentOnly(text: String): String = split(text, "").content
}
