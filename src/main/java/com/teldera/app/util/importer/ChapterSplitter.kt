/*
 * Splits imported text into chapter drafts, either by plain-text chapter headings or by Markdown
 * ATX headings. splitMarkdown picks a chapter level, returns a possible book title, and hands off
 * to splitPlainText when no usable level exists. isPlainHeading and markdownHeading classify
 * single lines, and stripInlineMarkdown cleans heading titles. The object keeps no state beyond
 * its compiled regexes, so calls can come in any order.
 */
package com.teldera.app.util.importer

/**
 * 章节拆分：把一段纯文本拆成若干章。
 *
 * 两套策略：
 *  - 纯文本：行首匹配中文章节标题（`第十二章 …` / `第3章 …` / `序章` / `尾声` / `Chapter 3` 等）。
 *  - Markdown：优先按 ATX 标题（`#` … `######`）分章；找不到章节层时回退到纯文本策略。
 *
 * 识别不到任何章节标题时，返回**一整章**（`usedFallback = true`）。
 */
object ChapterSplitter {

    /** 章节标题：行首的「第…章/节/…」/ 英文 Chapter / 常见特殊章名。 */
    private val PLAIN_HEADING = Regex(
        "^(" +
            "第\\s*[0-9０-９零〇一二三四五六七八九十百千万两]{1,9}\\s*[章节回卷篇集部]|" +
            "chapter\\s+[0-9ivxlcdm]+|" +
            "序章|序言|楔子|引子|前言|尾声|后记|番外[0-9一二三四五六七八九十]*" +
            ")",
        RegexOption.IGNORE_CASE,
    )

    /** ATX 标题：1-6 个 `#` 后跟空白；结尾的 `#` 串前有空白才算收尾标记。 */
    private val ATX_HEADING = Regex("^(#{1,6})\\s+(.+?)(?:\\s+#+)?\\s*$")

    /**
     * usedFallback is true only when no line qualified as a heading; the whole trimmed text then
     * becomes one chapter titled 全文.
     */
    data class SplitResult(
        val chapters: List<ImportChapterDraft>,
        val usedFallback: Boolean,
    )

    /** Markdown 分章结果：带出书名与章节列表。 */
    data class MarkdownSplit(
        val bookTitle: String?,
        val chapters: List<ImportChapterDraft>,
        val usedFallback: Boolean,
    )

    fun splitPlainText(text: String, fileTitle: String? = null): SplitResult {
        val lines = text.lines()
        // Indexes come out in ascending order, so each chapter runs from its heading line up to
        // the line before the next heading, or to the end of the text.
        val headingIndexes = lines.indices.filter { isPlainHeading(lines[it]) }

        if (headingIndexes.isEmpty()) {
            return SplitResult(
                chapters = listOf(ImportChapterDraft("全文", text.trim())),
                usedFallback = true,
            )
        }

        val chapters = mutableListOf<ImportChapterDraft>()
        // 首个标题之前的内容：若不只是文件名式的标题，归入「前言」。
        val preface = lines.subList(0, headingIndexes.first()).joinToString("\n").trim()
        // Text before the first heading is dropped when it equals the trimmed file title; e.g.
        // "MyBook\n第一章 起" with fileTitle "MyBook" gives no 前言 chapter.
        if (preface.isNotBlank() && preface != fileTitle?.trim()) {
            chapters.add(ImportChapterDraft("前言", preface))
        }
        headingIndexes.forEachIndexed { i, start ->
            val end = if (i + 1 < headingIndexes.size) headingIndexes[i + 1] else lines.size
            val title = lines[start].trim()
            // The heading line itself is not part of the body; a heading directly followed by
            // another heading yields an empty body.
            val body = lines.subList(start + 1, end).joinToString("\n").trim()
            chapters.add(ImportChapterDraft(title, body))
        }
        return SplitResult(chapters, usedFallback = false)
    }

    /**
     * 按 Markdown 分章。
     *
     * 规则：
     *  - 章节层 = 最小的、至少出现 2 次的 ATX 标题层级；该层每个标题起一章，
     *    到下一个同层标题为止即该章边界。
     *  - 该层之前如果还有更高级（更少 `#`）的标题，视为「书级」标题，取首个为书名；
     *    它到第一个章标题之间的内容为「前言」。
     *  - 没有 ATX 标题、或没有任何层级出现至少 2 次时回退 [splitPlainText]，并标记 `usedFallback`。
     */
    fun splitMarkdown(text: String, fileTitle: String? = null): MarkdownSplit {
        val lines = text.lines()
        val headings = lines.mapIndexedNotNull { i, l ->
            markdownHeading(l)?.let { (level, title) -> MdHeading(i, level, title) }
        }
        if (headings.isEmpty()) {
            val plain = splitPlainText(text, fileTitle)
            // usedFallback is reported as true here even when the plain-text split did find
            // headings.
            return MarkdownSplit(null, plain.chapters, true)
        }
        // 章标题层级：最小的、至少出现 2 次的 ATX 层级（Map 行序无妨，最终取 min）。
        val counts = headings.groupingBy { it.level }.eachCount()
        // Worked example: level counts {1:1, 2:5, 3:8} choose level 2; if every level occurs only
        // once, the plain-text path is used instead.
        val chapterLevel = counts.filterValues { it >= 2 }.keys.minOrNull()
            ?: return splitPlainText(text, fileTitle).let {
                MarkdownSplit(null, it.chapters, true)
            }
        val chapterHeadings = headings.filter { it.level == chapterLevel }
        val firstChapterLine = chapterHeadings.first().line
        // 书级标题：章标题之前、层级更高（更少 #）的首个标题 → 书名。
        val bookHeading = headings
            .firstOrNull { it.line < firstChapterLine && it.level < chapterLevel }
        val bookTitle = bookHeading
            ?.title
            ?.let(::stripInlineMarkdown)
            ?.takeIf { it.isNotBlank() }
        val chapters = mutableListOf<ImportChapterDraft>()
        // With no book heading this is 0, so everything above the first chapter heading becomes
        // 前言, without the file-title check done in splitPlainText.
        val prefaceStart = (bookHeading?.line ?: -1) + 1
        if (prefaceStart < firstChapterLine) {
            val preface = lines.subList(prefaceStart, firstChapterLine).joinToString("\n").trim()
            if (preface.isNotBlank()) {
                chapters.add(ImportChapterDraft("前言", preface))
            }
        }
        chapterHeadings.forEachIndexed { i, h ->
            val end = if (i + 1 < chapterHeadings.size) chapterHeadings[i + 1].line else lines.size
            val body = lines.subList(h.line + 1, end).joinToString("\n").trim()
            // A title that is empty after stripping, such as "## **" at index 1, becomes "第 2 章".
            val title = stripInlineMarkdown(h.title).ifBlank { "第 ${i + 1} 章" }
            chapters.add(ImportChapterDraft(title, body))
        }
        return MarkdownSplit(bookTitle, chapters, usedFallback = false)
    }

    /** 抽出一行 ATX 标题的（层级, 标题文本）。 */
    internal fun markdownHeading(line: String): Pair<Int, String>? =
        ATX_HEADING.matchEntire(line)?.let { it.groupValues[1].length to it.groupValues[2].trim() }

    /** 行首章标题识别：长度短、不以常见句末标点收尾、避免把句子误判成章名。 */
    internal fun isPlainHeading(line: String): Boolean {
        val t = line.trim()
        if (t.length !in 2..40) return false
        if (t.first() in "「『“‘\"'《【(") return false
        if (t.last() in "。，、；：！？!?,;:") return false
        // The ^ anchor makes the heading pattern match only at the line start; for example "第3章
        // 出发" and "序章" both pass.
        return PLAIN_HEADING.containsMatchIn(t)
    }

    /** 去除标题文本里的常见行内 Markdown 标记：链接、图片、强调符。 */
    fun stripInlineMarkdown(raw: String): String {
        // Images are replaced before links; otherwise "![a](u)" would be left as "!a".
        return raw.trim()
            .replace(Regex("!\\[([^\\]]*)]\\([^)]*\\)"), "$1")     // ![alt](url) → alt
            .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")      // [text](url) → text
            .replace(Regex("[`*_~]+"), "")                        // 行内代码、加粗、斜体、删除线
            .trim()
    }

    /**
     * line is the 0-based index into the split lines, used directly as a subList bound.
     */
    private data class MdHeading(val line: Int, val level: Int, val title: String)
}
