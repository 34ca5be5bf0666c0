/*
 * Turns an imported file's name, MIME type and raw bytes into an ImportBatch of book drafts,
 * choosing a parser by extension first, then by MIME type, then by ZIP header. Plain text and
 * Markdown are decoded and split into chapters here, and DOCX, EPUB and backup archives are handed
 * to their own parsers. Other ZIP archives are streamed entry by entry under count and size
 * limits, and their .txt files are grouped into books by folder. Every failure surfaces as an
 * ImportException whose message can be shown to the user.
 */
package com.teldera.app.util.importer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipInputStream

/**
 * 本地书籍解析入口。按文件类型分发到 TXT / Markdown / DOCX / EPUB / ZIP 解析器。
 *
 * 已支持：TXT、Markdown、.docx、.epub、.zip（含备份包）
 */
object BookParser {

    /**
     * kindOf can return every one of these values; UNKNOWN means there was no extension and no
     * recognised MIME type, while UNSUPPORTED means there was an extension that matched nothing.
     */
    enum class FileKind {
        TXT, MARKDOWN, DOCX, EPUB, ZIP, DOC_LEGACY, UNSUPPORTED, UNKNOWN
    }

    /**
     * The extension is the text after the last dot, lowercased, so "a.TXT" gives "txt" and a name
     * with no dot gives "". Unlike parse, this checks .doc before the MIME types and never looks
     * at file bytes, so an extensionless ZIP is reported here as UNKNOWN.
     */
    fun kindOf(fileName: String?, mimeType: String?): FileKind {
        val ext = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return when {
            ext == "txt" || ext == "text" || ext == "csv" || ext == "tsv" || ext == "log" -> FileKind.TXT
            ext == "md" || ext == "markdown" -> FileKind.MARKDOWN
            ext == "docx" -> FileKind.DOCX
            ext == "epub" -> FileKind.EPUB
            ext == "zip" -> FileKind.ZIP
            ext == "doc" || mimeType == "application/msword" -> FileKind.DOC_LEGACY
            mimeType == "text/plain" || mimeType == "text/csv" ||
                mimeType == "text/tab-separated-values" || mimeType == "application/csv" -> FileKind.TXT
            mimeType == "text/markdown" || mimeType == "text/x-markdown" -> FileKind.MARKDOWN
            mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> FileKind.DOCX
            mimeType == "application/epub+zip" -> FileKind.EPUB
            mimeType == "application/zip" || mimeType == "application/x-zip-compressed" -> FileKind.ZIP
            ext.isEmpty() -> FileKind.UNKNOWN
            else -> FileKind.UNSUPPORTED
        }
    }

    /** 不支持的格式，给一句人话说明原因 */
    fun unsupportedMessage(fileName: String?): String {
        // For example, "a.pdf" yields the label "（.pdf）", and a name without a dot yields no
        // label.
        val ext = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        val extLabel = if (ext.isNotEmpty()) "（.$ext）" else ""
        return "不支持的文件类型$extLabel，目前支持 TXT、Markdown、DOCX、EPUB、ZIP"
    }

    fun legacyDocMessage(): String {
        return "老版 Word（.doc）暂不支持，请在 Word/WPS 里另存为 .docx 再导入"
    }

    /**
     * @param fileName 文件名（用于猜格式、默认书名）
     * @param mimeType 可能为 null
     * @param bytes 文件原始字节
     * @return 待用户确认的导入批次
     * @throws ImportException 解析失败（人话）
     */
    fun parse(fileName: String?, mimeType: String?, bytes: ByteArray): ImportBatch {
        // Empty input is rejected before dispatch, so no parser below ever receives zero bytes.
        if (bytes.isEmpty()) throw ImportException("文件是空的")
        val ext = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return when {
            ext == "txt" || ext == "text" || ext == "csv" || ext == "tsv" || ext == "log" ->
                parseTxt(fileName, bytes)
            ext == "md" || ext == "markdown" ->
                parseMarkdown(fileName, bytes)
            ext == "docx" ->
                DocxParser.parse(fileName, bytes)
            ext == "epub" ->
                EpubParser.parse(fileName, bytes)
            ext == "zip" ->
                parseZipOrBackup(fileName, bytes)

            // 依据 MIME 再判一次（扩展名缺失或乱写时兜底）
            mimeType == "text/plain" || mimeType == "text/csv" ||
                mimeType == "text/tab-separated-values" || mimeType == "application/csv" ->
                parseTxt(fileName, bytes)
            mimeType == "text/markdown" || mimeType == "text/x-markdown" ->
                parseMarkdown(fileName, bytes)
            mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ->
                DocxParser.parse(fileName, bytes)
            mimeType == "application/epub+zip" ->
                EpubParser.parse(fileName, bytes)
            mimeType == "application/zip" || mimeType == "application/x-zip-compressed" ->
                parseZipOrBackup(fileName, bytes)

            // 没扩展名且 MIME 认不出，看文件头是不是 zip（"PK\x03\x04"）
            ext.isEmpty() && hasZipMagic(bytes) -> parseZipOrBackup(fileName, bytes)

            // Because this branch comes after the MIME checks, a ".doc" name sent with MIME type
            // text/plain is parsed as TXT rather than rejected.
            ext == "doc" || mimeType == "application/msword" ->
                throw ImportException(legacyDocMessage())
            else ->
                throw ImportException(unsupportedMessage(fileName))
        }
    }

    /**
     * Backup detection runs on the bytes before generic ZIP handling, so any archive that
     * BackupParser.isBackup accepts never reaches parseZip.
     */
    private fun parseZipOrBackup(fileName: String?, bytes: ByteArray): ImportBatch {
        return if (BackupParser.isBackup(bytes)) {
            BackupParser.parse(fileName, bytes)
        } else {
            parseZip(fileName, bytes)
        }
    }

    // --- TXT ---

    private fun parseTxt(fileName: String?, bytes: ByteArray): ImportBatch {
        val decoded = TextDecoder.decode(bytes)
        if (decoded.text.isBlank()) throw ImportException("文件里没有文字")
        // The file-derived title is used both as the splitter's fallback and as the book title, so
        // both stay the same.
        val split = ChapterSplitter.splitPlainText(decoded.text, titleFromFile(fileName))
        val notes = buildList {
            if (split.usedFallback) add("没找到「第 X 章」这类标题，整篇作为一章导入")
        }
        return ImportBatch(
            listOf(
                ImportBookDraft(
                    title = titleFromFile(fileName),
                    chapters = split.chapters,
                    sourceNote = "TXT · ${decoded.charsetName}",
                    warnings = notes,
                )
            )
        )
    }

    // --- Markdown ---

    private fun parseMarkdown(fileName: String?, bytes: ByteArray): ImportBatch {
        // Markdown adds the markup warning on every import and prefers a non-blank heading title
        // from the splitter over the file name.
        val decoded = TextDecoder.decode(bytes)
        if (decoded.text.isBlank()) throw ImportException("文件里没有文字")
        val split = ChapterSplitter.splitMarkdown(decoded.text, titleFromFile(fileName))
        val notes = buildList {
            add("Markdown 标记（#、**、图片等）会原样保留在正文里")
            if (split.usedFallback) add("没找到 Markdown 标题，按纯文本规则导入")
        }
        return ImportBatch(
            listOf(
                ImportBookDraft(
                    title = split.bookTitle?.takeIf { it.isNotBlank() } ?: titleFromFile(fileName),
                    chapters = split.chapters,
                    sourceNote = "Markdown · ${decoded.charsetName}",
                    warnings = notes,
                )
            )
        )
    }

    // --- ZIP ---

    private class ZipBook(val title: String) {
        /**
         * chapters and related fill in ZIP entry order, which becomes the chapter order of the
         * draft.
         */
        val chapters = mutableListOf<ImportChapterDraft>()
        val related = mutableListOf<ImportChapterDraft>()
    }

    private fun parseZip(fileName: String?, bytes: ByteArray): ImportBatch {
        // The first pass decodes entry names as UTF-8. If that throws IllegalArgumentException, as
        // ZipInputStream does for malformed names, readZip restarts from the first byte with GBK.
        // ImportException is caught first so that limit and size messages pass through without
        // being wrapped.
        val found: ZipContent = try {
            readZip(bytes, Charsets.UTF_8, fileName)
        } catch (e: ImportException) {
            throw e
        } catch (_: IllegalArgumentException) {
            // 文件名编码不对时试一次 GBK
            try {
                readZip(bytes, Charset.forName("GBK"), fileName)
            } catch (e: Exception) {
                // In the GBK retry even an ImportException is wrapped, so its message appears
                // after the "压缩包读取失败：" prefix.
                throw ImportException("压缩包读取失败：${e.message ?: "文件名编码无法识别"}")
            }
        } catch (e: Exception) {
            throw ImportException("压缩包读取失败：${e.message ?: "文件可能已损坏"}")
        }

        // Only .txt entries create books, so an archive holding only images or folders ends here.
        if (found.books.isEmpty()) throw ImportException("压缩包里没有找到 .txt 章节文件")

        val notes = buildList {
            // skippedFiles counts non-directory, non-junk entries that do not end in .txt.
            if (found.skippedFiles > 0) {
                add("压缩包里另有 ${found.skippedFiles} 个非文本文件（图片、封面等），已跳过")
            }
        }
        val books = found.books.values.map { b: ZipBook ->
            ImportBookDraft(
                title = b.title,
                chapters = b.chapters,
                related = b.related,
                sourceNote = "ZIP",
            )
        }
        return ImportBatch(books, notes)
    }

    private class ZipContent(
        val books: LinkedHashMap<String, ZipBook>,
        val skippedFiles: Int,
    )

    private fun readZip(bytes: ByteArray, charset: Charset, zipFileName: String?): ZipContent {
        /**
         * LinkedHashMap keeps books in the order their first entry appears in the archive.
         */
        val books = LinkedHashMap<String, ZipBook>()
        var skipped = 0
        var entryCount = 0
        var totalDecompressed = 0L

        ZipInputStream(ByteArrayInputStream(bytes), charset).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                // The counter is incremented before directories and junk are skipped, so those
                // entries also count toward the limit; the 10,001st entry throws.
                entryCount++
                if (entryCount > MAX_ZIP_ENTRIES) {
                    throw ImportException("压缩包里的文件太多（超过 $MAX_ZIP_ENTRIES 个）")
                }
                val path = e.name.replace('\\', '/')
                if (e.isDirectory || isJunkPath(path)) continue
                if (!path.endsWith(".txt", ignoreCase = true)) {
                    skipped++
                    continue
                }
                val data = zin.readLimited(MAX_ZIP_ENTRY_BYTES)
                // Only .txt data counts toward the total, and the check runs after a whole entry
                // is read, so memory can reach 200 MB plus one entry of up to 20 MB before the
                // check fires.
                totalDecompressed += data.size
                if (totalDecompressed > MAX_ZIP_TOTAL_BYTES) {
                    throw ImportException("压缩包解压后超过 ${MAX_ZIP_TOTAL_BYTES / 1024 / 1024} MB，已停止导入")
                }
                addZipChapter(books, path, data, zipFileName)
            }
        }
        return ZipContent(books, skipped)
    }

    private fun addZipChapter(
        books: LinkedHashMap<String, ZipBook>,
        path: String,
        data: ByteArray,
        zipFileName: String?,
    ) {
        // Examples: "书/章节/01.txt" gives key "书" as a chapter; "A/B/相关/x.txt" gives key "A/B",
        // title "B", as a related item; "A/B/c.txt" with no marker gives key "A/B"; and a bare
        // "c.txt" goes to "__root__", titled after the ZIP file.
        val parts = path.split('/').filter { it.isNotBlank() }
        val markerIndex = parts.indexOfFirst { it == "章节" || it == "相关" }
        // Only the first marker counts, so "章节/相关/x.txt" is a chapter.
        val isRelated = markerIndex >= 0 && parts[markerIndex] == "相关"
        val bookDir = when {
            // A marker at index 0 (e.g. "章节/01.txt") gives no folder, so the entry goes to
            // "__root__" with the chapters and related items beside it.
            markerIndex >= 0 -> parts.subList(0, markerIndex)
            parts.size > 1 -> parts.dropLast(1)
            else -> emptyList()
        }
        val key = bookDir.joinToString("/").ifBlank { "__root__" }
        // getOrPut keeps the title from the entry that first created the key. Keys use folder
        // names untrimmed, so " A" and "A" become separate books.
        val bookTitle = bookDir.lastOrNull()?.trim()?.takeIf { it.isNotBlank() } ?: titleFromFile(zipFileName)
        val book = books.getOrPut(key) { ZipBook(bookTitle) }

        val text = TextDecoder.decode(data).text
        // The entry's file name, without its extension, becomes the title when the first line
        // cannot serve.
        val draft = splitTitledText(text, fileBaseName(path))
        if (isRelated) book.related += draft else book.chapters += draft
    }

    /** 取文件第一行作标题（≤60 字），其余作正文；第一行太长就整段当正文、标题用文件名 */
    private fun splitTitledText(text: String, fallbackTitle: String): ImportChapterDraft {
        // For example, "第一章\n\n正文" gives title "第一章" and content "正文". A first line of 61 or more
        // UTF-16 characters keeps the whole text as content.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ImportChapterDraft(title = fallbackTitle, content = "")
        val lines = trimmed.lines()
        val firstLine = lines.first().trim()
        if (firstLine.length > 60) {
            return ImportChapterDraft(title = fallbackTitle, content = trimmed)
        }
        val rest = lines.drop(1).joinToString("\n").trim()
        return ImportChapterDraft(title = firstLine.ifBlank { fallbackTitle }, content = rest)
    }

    private fun titleFromFile(fileName: String?): String {
        if (fileName == null) return "导入的作品"
        // "dir/书名.txt" gives "书名", and "README" stays "README". ".txt" gives an empty base and
        // falls back to the default title. Only '/' is treated as a separator.
        val base = fileName.substringAfterLast('/').substringBeforeLast('.', fileName.substringAfterLast('/'))
        return base.trim().ifBlank { "导入的作品" }
    }

    private fun fileBaseName(path: String): String {
        val name = path.substringAfterLast('/')
        // "a/01.txt" gives "01".
        return name.substringBeforeLast('.', name).trim().ifBlank { "未命名章节" }
    }

    private fun isJunkPath(path: String): Boolean {
        // Paths are matched after backslashes become '/', so "__MACOSX/" is found at any depth.
        return path.contains("__MACOSX/") || path.endsWith(".DS_Store")
    }

    private const val MAX_ZIP_ENTRIES = 10_000
    private const val MAX_ZIP_ENTRY_BYTES = 20 * 1024 * 1024  // 20 MB 单文件上限
    private const val MAX_ZIP_TOTAL_BYTES = 200L * 1024 * 1024  // 200 MB 总解压上限

    private fun hasZipMagic(bytes: ByteArray): Boolean {
        // This matches the local file header signature, which DOCX and EPUB files also start with.
        // parse only checks it when there is no extension and no MIME match.
        return bytes.size >= 4 &&
            bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() &&
            bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()
    }

    private fun InputStream.readLimited(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(32 * 1024)
        var total = 0
        while (true) {
            // Inside a ZipInputStream, read returns -1 at the end of the current entry, so this
            // collects exactly one entry.
            val n = read(buf)
            if (n < 0) break
            total += n
            // The check runs before the chunk is written, so a buffer that crosses 20 MB is never
            // stored.
            if (total > limit) throw ImportException("压缩包里的单个文件超过 ${limit / 1024 / 1024} MB")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
