package com.teldera.app.util.importer

/**
 * Reads `.docx` files:
 *
 * - Each `<w:p ...>…</w:p>` in `word/document.xml` is one paragraph.
 * - Text comes from `<w:t>`; `<w:tab/>` becomes a tab, `<w:br/>` / `<w:cr/>` a line break,
 *   tracked deletions and field codes are dropped with their text, and any other tags are dropped.
 * - A paragraph whose `<w:pStyle w:val="..."/>` is "Heading 1..6", "标题 1..6" or "1..6" is a heading.
 *   With at least two headings, chapters are split on them; otherwise the text is split on
 *   "第 X 章" lines.
 * - Images, table styles and comments are not imported, only text.
 * - A document without any text is rejected with a Chinese message.
 */
object DocxParser {

    /**
     * The optional "\s..." group stops `<w:pPr>` or `<w:proofErr>` from being read as a paragraph
     * start. The lazy body ends at the first following `</w:p>`.
     */
    private val paragraphRegex = Regex("""(?s)<w:p(?:\s[^>]*)?>(.*?)</w:p>""")
    private val textElementRegex = Regex("""(?s)<w:t(?:\s[^>]*)?>(.*?)</w:t>""")
    private val tabRegex = Regex("""<w:tab\s*/>""")
    private val breakRegex = Regex("""<w:(?:br|cr)(?:\s[^>]*)?/>""")
    private val styleRegex = Regex("""<w:pStyle[^>]*w:val="([^"]+)"""")
    /** Tracked deletions and field codes (a TOC's or a page number's instruction) are not text. */
    private val hiddenTextRegex = Regex("""(?s)<w:(delText|instrText|delInstrText)(?:\s[^>]*)?>.*?</w:\1>""")
    private val leftoverTagRegex = Regex("<[^>]+>")

    private data class Paragraph(val text: String, val isHeading: Boolean)

    fun parse(fileName: String?, bytes: ByteArray): ImportBatch {
        val entries = try {
            ZipArchive.read(bytes)
        } catch (e: ImportException) {
            // Rethrown as is so an ImportException's own message is not wrapped a second time.
            throw e
        } catch (e: Exception) {
            throw ImportException("Word 文件读取失败：${e.message ?: "文件可能已损坏"}")
        }
        val documentXml = ZipArchive.find(entries, "word/document.xml")
            ?: throw ImportException("这个 .docx 里没有正文（word/document.xml），可能不是 Word 文件")

        val paragraphs = extractParagraphs(TextDecoder.decode(documentXml).text)
        if (paragraphs.all { it.text.isBlank() }) {
            throw ImportException("Word 文件里没有找到文字")
        }

        val bookTitle = titleFromFile(fileName)
        val headingCount = paragraphs.count { it.isHeading && it.text.isNotBlank() }
        val chapters = if (headingCount >= 2) {
            splitByHeadings(paragraphs)
        } else {
            val wholeText = paragraphs.joinToString("\n") { it.text }.trim()
            ChapterSplitter.splitPlainText(wholeText, bookTitle).chapters
        }

        val notes = mutableListOf("Word 里的图片、表格样式、批注不会导入，只保留文字")
        if (headingCount < 2) notes.add("没有识别到 Word 标题样式，已按文字里的「第 X 章」切分")

        return ImportBatch(
            books = listOf(
                ImportBookDraft(
                    title = bookTitle,
                    chapters = chapters,
                    warnings = notes.toList(),
                    sourceNote = "DOCX",
                ),
            ),
        )
    }

    /** Splits the document XML into paragraphs. */
    private fun extractParagraphs(xml: String): List<Paragraph> =
        paragraphRegex.findAll(xml).map { extractParagraph(it) }.toList()

    private fun extractParagraph(match: MatchResult): Paragraph {
        val body = match.groupValues[1]
        val styleVal = styleRegex.find(body)?.groupValues?.get(1)
        val isHeading = styleVal != null && headingStyleRegex.matches(styleVal.trim())

        var text = body
        text = hiddenTextRegex.replace(text, "")
        text = tabRegex.replace(text, "\t")
        text = breakRegex.replace(text, "\n")
        text = textElementRegex.replace(text) { it.groupValues[1] }
        text = leftoverTagRegex.replace(text, "")
        // Unescaping only after tag stripping keeps text like "&lt;b&gt;" as literal "<b>" instead
        // of removing it as a tag. Only trailing whitespace is trimmed, so leading indentation
        // survives.
        text = XmlText.unescape(text).replace('\u00A0', ' ').trimEnd()
        return Paragraph(text, isHeading)
    }

    /** Splits chapters on the headings; text before the first heading becomes a "前言" chapter. */
    private fun splitByHeadings(paragraphs: List<Paragraph>): List<ImportChapterDraft> {
        val chapters = mutableListOf<ImportChapterDraft>()
        var currentTitle: String? = null
        val buffer = StringBuilder()
        fun flush() {
            val text = buffer.toString().trim()
            when {
                // A heading followed by no text still becomes a chapter with an empty body. Only
                // blank text before the first heading is dropped.
                currentTitle != null -> chapters.add(ImportChapterDraft(currentTitle!!, text))
                text.isNotBlank() -> chapters.add(ImportChapterDraft("前言", text))
            }
            buffer.setLength(0)
        }
        for (paragraph in paragraphs) {
            if (paragraph.isHeading && paragraph.text.isNotBlank()) {
                flush()
                currentTitle = paragraph.text.trim()
            } else {
                if (buffer.isNotEmpty()) buffer.append('\n')
                buffer.append(paragraph.text)
            }
        }
        flush()
        if (chapters.isEmpty()) {
            chapters.add(
                ImportChapterDraft(
                    title = "全文",
                    content = paragraphs.joinToString("\n") { it.text }.trim(),
                ),
            )
        }
        return chapters
    }

    /** Book title from the file name, e.g. "Story.docx" gives "Story". */
    private fun titleFromFile(fileName: String?): String {
        val base = fileName
            ?.substringAfterLast('/')
            ?.let { it.substringBeforeLast('.', it) }
            ?.trim()
        return base?.takeIf { it.isNotBlank() } ?: "导入的作品"
    }

    /**
     * Matches "Heading 2", "heading2", "标题 3" or "4", but not "Heading 7".
     */
    private val headingStyleRegex = Regex("""^(?:heading|标题)\s*([1-6])$|^([1-6])$""", RegexOption.IGNORE_CASE)
}
