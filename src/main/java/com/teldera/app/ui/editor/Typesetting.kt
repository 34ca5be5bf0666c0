/*
 * Reformats plain text line by line, split on '\n', without keeping any state. Indenting pads each
 * non-empty line to two leading full-width spaces or strips up to two. Paragraph spacing drops
 * blank lines and rejoins the rest with an empty line or a single newline between them.
 */
package com.teldera.app.ui.editor

/** Full-width (U+3000) indent. */
const val INDENT_CHAR: Char = '\u3000'
const val PARAGRAPH_INDENT = "\u3000\u3000"

/**
 * Pure plain-text paragraph transforms:
 *  - indent: add/remove up to two leading full-width spaces per line
 *  - paragraph spacing: insert a blank line (or compact) between paragraphs
 */
object Typesetting {

    /**
     * Tops up rather than stacks: a line with one leading indent has PARAGRAPH_INDENT.drop(1), one
     * more char, prepended, and empty lines stay empty.
     */
    fun addIndent(text: String): String = text.split('\n').joinToString("\n") { line ->
        if (line.isEmpty()) line
        else if (line.takeWhile { it == INDENT_CHAR }.length < 2)
            (PARAGRAPH_INDENT.drop(line.takeWhile { it == INDENT_CHAR }.length)) + line
        else line
    }

    fun removeIndent(text: String): String = text.split('\n').joinToString("\n") { line ->
        val lead = line.takeWhile { it == INDENT_CHAR }.length
        // At most two are removed, so a line with three leading indents keeps one.
        line.drop(minOf(lead, 2))
    }

    /** Apply or remove indentation depending on [enabled]. */
    fun withIndent(text: String, enabled: Boolean): String =
        if (enabled) addIndent(text) else removeIndent(text)

    fun addParagraphSpacing(text: String): String {
        if (text.isEmpty()) return text
        // For "a\nb\n" the split gives [a, b, ""], so a trailing line break is put back after the
        // rejoin.
        val endedWithNewline = text.split('\n').lastOrNull()?.isBlank() == true
        val paragraphs = text.split('\n').filter { it.isNotBlank() }
        if (paragraphs.isEmpty()) return text
        val spaced = paragraphs.joinToString("\n\n")
        return if (endedWithNewline) "$spaced\n\n" else spaced
    }

    fun removeParagraphSpacing(text: String): String {
        if (text.isEmpty()) return text
        val endedWithNewline = text.split('\n').lastOrNull()?.isBlank() == true
        val paragraphs = text.split('\n').filter { it.isNotBlank() }
        if (paragraphs.isEmpty()) return text
        val tight = paragraphs.joinToString("\n")
        return if (endedWithNewline) "$tight\n" else tight
    }

    fun withParagraphSpacing(text: String, spacing: ParagraphSpacing): String = when (spacing) {
        ParagraphSpacing.BLANK_LINE -> addParagraphSpacing(text)
        ParagraphSpacing.NONE -> removeParagraphSpacing(text)
    }

    /**
     * Applies the enabled transforms: paragraph spacing first, then indent.
     */
    fun applyEnabled(text: String, indentEnabled: Boolean, paragraphSpacing: ParagraphSpacing): String {
        // NONE leaves the text unchanged here, unlike withParagraphSpacing, which compacts it;
        // spacing runs first and addIndent skips empty lines, so the new separator lines stay
        // empty.
        val spaced = if (paragraphSpacing == ParagraphSpacing.BLANK_LINE) addParagraphSpacing(text) else text
        return if (indentEnabled) addIndent(spaced) else spaced
    }
}
