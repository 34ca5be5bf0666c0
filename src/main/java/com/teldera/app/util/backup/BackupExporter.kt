/*
 * Packs books and their chapters into a zip in the export cache directory, then lets the user save
 * that file to a chosen Uri or share it. build writes one UTF-8 text entry per chapter, then a
 * manifest.json that lists each book and chapter and points to each chapter's entry path. saveTo
 * and shareIntent both read the file held in the BackupResult that build returns, so build must
 * finish first. Chapters come from the suspend chaptersLoader callback, which is called once per
 * book in list order.
 */
package com.teldera.app.util.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.teldera.app.data.db.ChapterWithContent
import com.teldera.app.data.db.entity.BookEntity
import com.teldera.app.util.ExportCache
import com.teldera.app.util.importer.Json
import java.io.BufferedOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object BackupExporter {

    private const val SCHEMA_VERSION = 1

    /**
     * 组装 zip 备份文件到缓存目录，返回 [BackupResult]。
     * 内部会先调用 ExportCache.prune 清理缓存目录。
     */
    suspend fun build(
        context: Context,
        books: List<BookEntity>,
        chaptersLoader: suspend (bookId: String) -> List<ChapterWithContent>,
    ): BackupResult {
        // The cache directory is pruned before the new archive is created in it.
        ExportCache.prune(context)
        val dir = ExportCache.dir(context)
        // The stamp has second resolution, date then time, so the file name sorts by export time.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date())
        val file = File(dir, "写作自我备份-$stamp.zip")

        // This counts chapters across all books and becomes BackupResult.chapterCount.
        var chapterCount = 0
        // use closes the zip stream, which writes the zip's central directory, so the file is
        // complete only once this block ends.
        ZipOutputStream(BufferedOutputStream(file.outputStream())).use { zos ->
            val booksManifest = buildList {
                for (book in books) {
                    // buildList takes an inline lambda, so the suspend loader can be called here.
                    val chapters = chaptersLoader(book.id)
                    val bookDir = "books/${book.id}"
                    val chaptersManifest = chapters.mapIndexed { idx, c ->
                        val seq = (idx + 1).toString().padStart(4, '0')
                        val entryPath = "$bookDir/chapters/$seq-${c.id}.txt"
                        zos.putNextEntry(ZipEntry(entryPath))
                        // Null content is written as an empty entry rather than skipped, so every
                        // manifest "file" path exists in the zip.
                        zos.write((c.content ?: "").toByteArray(Charsets.UTF_8))
                        zos.closeEntry()
                        chapterCount++
                        linkedMapOf<String, Any?>(
                            "id" to c.id,
                            "title" to c.title,
                            "kind" to c.kind,
                            "sortOrder" to c.sortOrder,
                            "wordCount" to c.wordCount,
                            "pinned" to c.pinned,
                            "createdAt" to c.createdAt,
                            "updatedAt" to c.updatedAt,
                            "file" to entryPath,
                        )
                    }

                    // Each book is added only after its chapter entries are written, so manifest
                    // order matches entry order.
                    this += linkedMapOf<String, Any?>(
                        "id" to book.id,
                        "title" to book.title,
                        "tags" to book.tags,
                        "createdAt" to book.createdAt,
                        "updatedAt" to book.updatedAt,
                        "chapters" to chaptersManifest,
                    )
                }
            }

            val manifestRoot = linkedMapOf<String, Any?>(
                "app" to BackupFormat.APP_ID,
                "schemaVersion" to SCHEMA_VERSION,
                "exportedAt" to System.currentTimeMillis(),
                "books" to booksManifest,
            )

            // manifest.json is written after all chapter entries.
            zos.putNextEntry(ZipEntry("manifest.json"))
            zos.write(Json.stringify(manifestRoot).toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }

        return BackupResult(
            file = file,
            fileName = file.name,
            bookCount = books.size,
            chapterCount = chapterCount,
        )
    }

    /** 把备份 zip 写到用户用系统文件选择器指定的 Uri。 */
    fun saveTo(context: Context, uri: Uri, result: BackupResult): Boolean = runCatching {
        // A null stream from openOutputStream skips use and yields false, and any thrown exception
        // also becomes false through getOrDefault.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            result.file.inputStream().use { it.copyTo(out) }
        } != null
    }.getOrDefault(false)

    /** 返回系统分享意图（走 FileProvider，并授予对方读取权限）。 */
    fun shareIntent(context: Context, result: BackupResult): Intent {
        val authority = "${context.packageName}.fileprovider"
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(context, authority, result.file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, result.fileName)
            // This flag lets the receiving app read the content Uri without holding storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
