/*
 * Turns book content into shareable export artifacts. build picks an output by scope: merged
 * chapter or related text kept in memory, an EPUB file, or a per-item zip. buildMulti writes many
 * books into one zip. Both builders prune ExportCache first and write any files into its
 * directory. A text result carries text with a null file, and a file result the reverse;
 * shareIntent and saveTo branch on that split, and shareIntent writes text to a cache file only
 * when it is shared.
 */
package com.teldera.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 书级导出：按范围打包/合并 .txt 文件，或导出 EPUB。
 * - [SCOPE_CHAPTERS]：仅正文，合并为一个 txt
 * - [SCOPE_RELATED]：仅相关，合并为一个 txt
 * - [SCOPE_EPUB]：正文导出为 epub
 * - [SCOPE_BY_ITEM]：按条目，每条一个 txt，zip 自带「章节」「相关」两个文件夹
 */
object BookExporter {
    /**
     * Value 0 and any scope not matched below fall into the else branch, which produces the
     * per-item zip.
     */
    const val SCOPE_BY_ITEM = 0
    const val SCOPE_CHAPTERS = 1
    const val SCOPE_RELATED = 2
    const val SCOPE_EPUB = 3

    /** @param chapters/related 为 name→content 列表 */
    fun build(
        context: Context,
        bookTitle: String,
        scope: Int,
        chapters: List<Pair<String, String>>,
        related: List<Pair<String, String>>,
    ): BookExportResult {
        // Pruning runs before anything is written, so the file created by this call exists only
        // after the prune.
        ExportCache.prune(context)
        // Only file names use the sanitized title; EpubExporter still receives the raw bookTitle.
        val safeBook = safeName(bookTitle)
        val dir = ExportCache.dir(context)
        return when (scope) {
            SCOPE_CHAPTERS -> {
                val text = merge(chapters)
                BookExportResult("$safeBook-正文.txt", "text/plain", text, null)
            }

            SCOPE_RELATED -> {
                val text = merge(related)
                BookExportResult("$safeBook-相关.txt", "text/plain", text, null)
            }

            SCOPE_EPUB -> {
                // FileOutputStream truncates, so re-exporting the same title replaces the earlier
                // file.
                val epubFile = File(dir, "$safeBook.epub")
                BufferedOutputStream(FileOutputStream(epubFile), 8 * 1024).use { os ->
                    EpubExporter.write(os, bookTitle, chapters)
                }
                // The zipFile field holds the EPUB here, so shareIntent and saveTo stream it like
                // any other file result.
                BookExportResult("$safeBook.epub", "application/epub+zip", null, epubFile)
            }

            else -> {
                val zipFile = File(dir, "$safeBook.zip")
                writeZip(zipFile, safeBook, chapters, related)
                BookExportResult("$safeBook.zip", "application/zip", null, zipFile)
            }
        }
    }

    /**
     * 多书导出：[folderName]/[各书名] 下分别有「章节」「相关」文件夹。
     * 同名书自动加后缀；[loadBook] 返回 null 的书被跳过。
     */
    suspend fun buildMulti(
        context: Context,
        folderName: String,
        bookIds: List<String>,
        loadBook: suspend (String) -> ExportBookData?,
    ): BookExportResult {
        ExportCache.prune(context)
        val dir = ExportCache.dir(context)
        val safeFolder = safeName(folderName)
        val zipFile = File(dir, "$safeFolder.zip")
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 8 * 1024)).use { zos ->
            val usedBookNames = mutableSetOf<String>()
            // The zip stream stays open while loadBook suspends for each id. Books whose loader
            // returns null add no entries and claim no folder name.
            bookIds.forEach { id ->
                val book = loadBook(id) ?: return@forEach
                var bookFolder = safeName(book.title)
                // Suffixes are rebuilt from the base name each time. Three books titled "A" get
                // folders "A", "A (2)" and "A (3)".
                var n = 2
                while (bookFolder in usedBookNames) {
                    bookFolder = "${safeName(book.title)} ($n)"
                    n++
                }
                usedBookNames.add(bookFolder)
                addGroup(zos, "$safeFolder/$bookFolder/章节", book.chapters)
                addGroup(zos, "$safeFolder/$bookFolder/相关", book.related)
            }
        }
        return BookExportResult("$safeFolder.zip", "application/zip", null, zipFile)
    }

    /** 构建系统分享 Intent。 */
    suspend fun shareIntent(context: Context, result: BookExportResult): Intent {
        val uri: Uri = result.zipFile?.let {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", it)
        } ?: withContext(Dispatchers.IO) {
            val f = File(ExportCache.dir(context), result.fileName)
            f.writeText(result.text ?: "")
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
        }
        return Intent(Intent.ACTION_SEND).apply {
            type = result.mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, result.fileName)
            // 可内联的文本同时放入 EXTRA_TEXT；文件本身走 STREAM
            ShareLimits.inlineTextOrNull(result.text)?.let { putExtra(Intent.EXTRA_TEXT, it) }
            // Without this flag, the receiving app could not open the content URI from
            // FileProvider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** 将导出结果写入 [uri]（SAF 返回的目标），返回是否成功。 */
    fun saveTo(context: Context, uri: Uri, result: BookExportResult): Boolean = runCatching {
        // A null stream from the resolver yields false, and any thrown exception also ends as
        // false through getOrDefault.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            val zipFile = result.zipFile
            if (zipFile != null) {
                FileInputStream(zipFile).use { it.copyTo(os) }
            } else {
                os.write((result.text ?: "").toByteArray())
            }
        } ?: return@runCatching false
        true
    }.getOrDefault(false)

    // ── 内部 ───────────────────────────────────────────

    private fun merge(items: List<Pair<String, String>>): String =
        items.joinToString("\n\n") { (name, content) -> "$name\n\n$content" }

    private fun writeZip(
        file: File,
        bookFolder: String,
        chapters: List<Pair<String, String>>,
        related: List<Pair<String, String>>,
    ) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(file), 8 * 1024)).use { zos ->
            addGroup(zos, "$bookFolder/章节", chapters)
            addGroup(zos, "$bookFolder/相关", related)
        }
    }

    private fun addGroup(
        zos: ZipOutputStream,
        folder: String,
        items: List<Pair<String, String>>,
    ) {
        val usedNames = mutableSetOf<String>()
        // Duplicates are checked on sanitized names. For example, "a/b" and "a_b" both become
        // "a_b", so the second is stored as "a_b (2).txt". The body still begins with the
        // unsanitized name.
        items.forEach { (name, content) ->
            var entryName = "$folder/${safeName(name)}.txt"
            // 同组内同名加后缀
            var base = safeName(name)
            var n = 2
            while (base in usedNames) {
                base = "${safeName(name)} ($n)"
                entryName = "$folder/$base.txt"
                n++
            }
            usedNames.add(base)
            zos.putNextEntry(ZipEntry(entryName))
            // Kotlin's toByteArray defaults to UTF-8, and saveTo's text branch uses the same
            // encoding.
            zos.write((name + "\n\n" + content).toByteArray())
            zos.closeEntry()
        }
    }

    /** 替换文件/目录不安全字符。 */
    private fun safeName(raw: String): String {
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe, newline,
        // carriage return and tab each become "_" after trimming, so " a:b " yields "a_b". A blank
        // result falls back to 未命名.
        val cleaned = raw.trim().replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), "_")
        return if (cleaned.isBlank()) "未命名" else cleaned
    }
}
