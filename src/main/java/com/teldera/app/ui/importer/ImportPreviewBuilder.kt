/*
 * Builds import previews from local TXT, Markdown and ZIP files as PlanBook candidates without
 * writing anything to storage. Each PlanChapter gets empty content and a LazyContentRef that
 * points back into the source, so the full text can be read again later. textFile first tries the
 * streaming scanner, whose byte offsets and charset go into each ref. If the scanner returns null,
 * it decodes the whole file and splits it in memory, and the refs then hold a split index and
 * split title instead. zipFile groups .txt entries into books by directory and reads each entry
 * only to count its words. Each path throws ImportException when it finds no text.
 */
package com.teldera.app.ui.importer

import com.teldera.app.util.WordCount
import com.teldera.app.util.importer.BackupZipSource
import com.teldera.app.util.importer.ChapterSplitter
import com.teldera.app.util.importer.ImportChapterDraft
import com.teldera.app.util.importer.ImportException
import com.teldera.app.util.importer.LazyContentRef
import com.teldera.app.util.importer.TextChapterScanner
import com.teldera.app.util.importer.TextDecoder
import com.teldera.app.util.importer.ZipChapterText
import java.io.File
import java.nio.charset.Charset

/**
 * 文件级预览：把本地文件解析成 [PlanBook] 候选，不写库。
 * 章节正文通过 [com.teldera.app.util.importer.LazyContentRef] 指回源文件。
 */
object ImportPreviewBuilder {

    /** 预览结果：候选书与整体提示（如 ZIP 里跳过的非文本文件）。 */
    data class Result(val books: List<PlanBook>, val warnings: List<String>)

    /** TXT 导入预览可手动切换的编码顺序：首项「自动」表示自动探测。 */
    private val TEXT_ENCODINGS: List<String> =
        listOf("自动", "UTF-8", "GB18030", "UTF-16LE", "UTF-16BE")

    /**
     * TXT/Markdown：先流式扫描章节边界，扫描不出结果时整读解码兜底。
     *
     * @param forcedCharset 指定时按该编码扫描。
     */
    fun textFile(
        file: File,
        fileName: String,
        markdown: Boolean,
        forcedCharset: Charset? = null,
    ): Result {
        /**
         * A null scan sends the file to the whole-file fallback, which decodes with TextDecoder's
         * own detection and is not given forcedCharset.
         */
        val scan = TextChapterScanner.scan(file, fileName, markdown, forcedCharset)
            ?: return textFileFallback(file, fileName, markdown)
        return scannedPreview(file, fileName, markdown, scan)
    }

    private fun scannedPreview(
        file: File,
        fileName: String,
        markdown: Boolean,
        scan: TextChapterScanner.Result,
    ): Result {
        // This check is on scan.hasText, not on the chapter list, so a scan with chapters but no
        // text still throws.
        if (!scan.hasText) throw ImportException("文件里没有文字")
        val fileTitle = titleFromFile(fileName)
        // Each chapter is identified by its startOffset/endOffset range plus the scan's charset
        // name, so it can be reread from the file without keeping the text in memory.
        val plans = scan.chapters.map { c ->
            PlanChapter(
                title = c.title,
                content = "",
                wordCount = c.wordCount,
                selected = true,
                contentRef = LazyContentRef(
                    file = file,
                    startOffset = c.startOffset,
                    endOffset = c.endOffset,
                    charsetName = scan.charsetName,
                ),
            )
        }
        val warnings = mutableListOf<String>()
        if (markdown) warnings += "Markdown 标记（#、**、图片等）会原样保留在正文里"
        warnings += scan.warnings
        // Only Markdown may take its title from the scan, and only when that title is non-blank;
        // plain text always uses the file name.
        val title = (if (markdown) scan.bookTitle else null)?.takeIf { it.isNotBlank() } ?: fileTitle
        // The outer warnings list stays empty because all per-file notices are attached to the
        // single PlanBook.
        return Result(
            books = listOf(
                PlanBook(
                    title = title,
                    chapters = plans,
                    related = emptyList(),
                    wordCount = plans.sumOf { it.wordCount },
                    sourceNote = if (markdown) "Markdown · ${scan.charsetLabel}" else "TXT · ${scan.charsetLabel}",
                    warnings = warnings,
                    selected = true,
                    textSourceFile = file,
                    textSourceName = fileName,
                    textSourceMarkdown = markdown,
                    encodingName = scan.charsetName,
                    encodingOptions = TEXT_ENCODINGS,
                ),
            ),
            warnings = emptyList(),
        )
    }

    /** 扫描失败的兜底：整文件读入解码后再切章。 */
    private fun textFileFallback(file: File, fileName: String, markdown: Boolean): Result {
        // The whole file is loaded into memory here, unlike the streaming scan.
        val decoded = TextDecoder.decode(file.readBytes())
        if (decoded.text.isBlank()) throw ImportException("文件里没有文字")
        val fileTitle = titleFromFile(fileName)
        // Both branches receive the file-derived title, which later becomes the splitTitle used to
        // rebuild the same split.
        return if (markdown) markdownPreview(file, decoded, fileTitle)
        else plainTextPreview(file, decoded, fileTitle)
    }

    private fun plainTextPreview(file: File, decoded: TextDecoder.Result, fileTitle: String): Result {
        val split = ChapterSplitter.splitPlainText(decoded.text, fileTitle)
        val warnings = mutableListOf<String>()
        // usedFallback means the splitter found no chapter headings, so the whole text becomes one
        // chapter.
        if (split.usedFallback) warnings += "没找到「第 X 章」这类标题，整篇作为一章导入"
        return Result(
            books = listOf(
                buildBook(
                    file = file, title = fileTitle, chapters = split.chapters,
                    warnings = warnings, sourceNote = "TXT · ${decoded.charsetName}",
                    markdown = false, splitTitle = fileTitle,
                ),
            ),
            warnings = emptyList(),
        )
    }

    private fun markdownPreview(file: File, decoded: TextDecoder.Result, fileTitle: String): Result {
        val split = ChapterSplitter.splitMarkdown(decoded.text, fileTitle)
        val warnings = mutableListOf<String>()
        warnings += "Markdown 标记（#、**、图片等）会原样保留在正文里"
        if (split.usedFallback) warnings += "没找到 Markdown 标题，按纯文本规则导入"
        // The book title may come from the Markdown heading, but buildBook still gets fileTitle as
        // splitTitle, because that is the title the split was run with.
        val title = split.bookTitle?.takeIf { it.isNotBlank() } ?: fileTitle
        return Result(
            books = listOf(
                buildBook(
                    file = file, title = title, chapters = split.chapters,
                    warnings = warnings, sourceNote = "Markdown · ${decoded.charsetName}",
                    markdown = true, splitTitle = fileTitle,
                ),
            ),
            warnings = emptyList(),
        )
    }

    /**
     * Word counts come from the in-memory drafts, but each ref stores only (markdown, index,
     * splitTitle). Rereading a chapter therefore depends on re-running the same split with the
     * same splitTitle and getting the same chapter order.
     */
    private fun buildBook(
        file: File, title: String, chapters: List<ImportChapterDraft>,
        warnings: List<String>, sourceNote: String, markdown: Boolean, splitTitle: String,
    ): PlanBook {
        val plans = chapters.mapIndexed { index, c ->
            PlanChapter(
                title = c.title,
                content = "",
                wordCount = WordCount.count(c.content),
                selected = true,
                contentRef = LazyContentRef(
                    file = file, markdown = markdown, splitIndex = index,
                    splitTitle = splitTitle,
                ),
            )
        }
        // The title is cut to its first 100 characters. Unlike the scanned path, textSourceName is
        // null and encodingName is left unset.
        return PlanBook(
            title = title.take(100),
            chapters = plans,
            related = emptyList(),
            wordCount = plans.sumOf { it.wordCount },
            sourceNote = sourceNote,
            warnings = warnings,
            selected = true,
            textSourceFile = file,
            textSourceName = null,
            textSourceMarkdown = markdown,
            encodingOptions = TEXT_ENCODINGS,
        )
    }

    /** ZIP 预览时按目录归并的一本书：正文章节与「相关」目录下的条目。 */
    private class ZipPreviewBook(
        val title: String,
        val chapters: MutableList<PlanChapter> = mutableListOf(),
        val related: MutableList<PlanChapter> = mutableListOf(),
    )

    /**
     * ZIP 文件：每个 .txt 条目读出全文作为一章。
     * - 按「章节」「相关」之前的父目录归为一本书；「相关」目录下的条目归入该书的相关列表。
     * - 跳过 macOS 元数据（__MACOSX/、.DS_Store），其余非 .txt 条目计数后提示跳过。
     */
    fun zipFile(file: File, fileName: String): Result {
        /**
         * LinkedHashMap keeps books in the order their first entry appears in the archive.
         */
        val byBook = LinkedHashMap<String, ZipPreviewBook>()
        /**
         * Counts only entries that are neither junk nor .txt. It feeds the skip warning.
         */
        var nonTxt = 0
        BackupZipSource(file).use { zip ->
            for (entryName in zip.entryNames()) {
                if (isJunkPath(entryName)) continue
                if (!entryName.endsWith(".txt", ignoreCase = true)) {
                    nonTxt++
                    continue
                }
                // Dropping blank segments ignores leading, trailing and doubled slashes, so
                // "/书//一.txt" gives ["书", "一.txt"].
                val segs = entryName.split('/').filter { it.isNotBlank() }
                // Only the first 「章节」 or 「相关」 segment counts. "书/章节/一.txt" gives chapIdx 1, key
                // "书"; "章节/一.txt" gives chapIdx 0 and the root key.
                val chapIdx = segs.indexOfFirst { it == "章节" || it == "相关" }
                // An entry counts as related only when the first marker segment is 「相关」, so
                // "书/章节/相关/x.txt" is a normal chapter.
                val isRelated = chapIdx >= 0 && segs[chapIdx] == "相关"
                // 书的目录键 = 「章节」「相关」之前的目录；没有这两级时取文件所在目录，文件在根目录时归到 __root__。
                val parentSegs = when {
                    chapIdx >= 0 -> segs.subList(0, chapIdx)
                    // For example, "书/卷一/x.txt" gives parentSegs ["书", "卷一"] and key "书/卷一", while
                    // "x.txt" gives an empty list.
                    segs.size > 1 -> segs.dropLast(1)
                    else -> emptyList()
                }
                val bookKey = parentSegs.joinToString("/").ifBlank { "__root__" }
                // Root-level entries have no parent segment, so the book is named after the ZIP
                // file itself.
                val bookName = parentSegs.lastOrNull()?.trim()?.takeIf { it.isNotBlank() }
                    ?: titleFromFile(fileName)
                val title = fileBaseName(entryName)
                // The full text is read only to get the split title and word count. Later reads go
                // through entryName with titledEntry set.
                val content = zip.readFullText(entryName)
                val draft = ZipChapterText.split(content, title)
                val plan = PlanChapter(
                    title = draft.title,
                    content = "",
                    wordCount = WordCount.count(draft.content),
                    selected = true,
                    contentRef = LazyContentRef(file = file, entryName = entryName, titledEntry = true),
                )
                // The first entry seen for a key fixes the book's name. Later entries with the
                // same key only append chapters.
                val bp = byBook.getOrPut(bookKey) { ZipPreviewBook(bookName) }
                if (isRelated) bp.related.add(plan) else bp.chapters.add(plan)
            }
        }
        /**
         * This is reached when every entry was junk or non-.txt.
         */
        if (byBook.isEmpty()) {
            throw ImportException("压缩包里没有找到 .txt 章节文件")
        }
        val warnings = mutableListOf<String>()
        if (nonTxt > 0) {
            warnings.add("压缩包里另有 $nonTxt 个非文本文件（图片、封面等），已跳过")
        }
        /**
         * In ZIP results, book-level warnings are empty and the non-text notice sits on
         * Result.warnings instead.
         */
        val books = byBook.values.map { b ->
            PlanBook(
                title = b.title.take(100),
                chapters = b.chapters,
                wordCount = b.chapters.sumOf { it.wordCount },
                sourceNote = "ZIP",
                warnings = emptyList(),
                selected = true,
                related = b.related,
            )
        }
        return Result(books, warnings)
    }

    private fun titleFromFile(fileName: String): String {
        // The text after the last '/' loses its last extension: "a/书名.txt" gives "书名", and
        // "README" (no dot) stays whole. ".txt" gives a blank string, which falls back to the
        // default title.
        val base = fileName.substringAfterLast('/').substringBeforeLast('.', fileName.substringAfterLast('/')).trim()
        return base.ifBlank { "导入的作品" }
    }

    /**
     * Same rule as titleFromFile, applied to an archive entry path, with a chapter-specific
     * default.
     */
    private fun fileBaseName(entryName: String): String {
        val base = entryName.substringAfterLast('/')
            .substringBeforeLast('.', entryName.substringAfterLast('/'))
            .trim()
        return base.ifBlank { "未命名章节" }
    }

    /**
     * __MACOSX/ matches anywhere in the path, not only as a prefix.
     */
    private fun isJunkPath(path: String): Boolean =
        path.contains("__MACOSX/") || path.endsWith(".DS_Store")
}
