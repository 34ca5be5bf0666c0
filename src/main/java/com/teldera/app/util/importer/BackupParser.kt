/*
 * Recognises and reads backup zips whose root holds a manifest.json that lists books and their
 * chapter files. The three isBackup overloads and isBackupStrict only look for that entry. parse
 * loads every zip entry into memory and builds ImportBatch drafts with chapter text, while
 * parsePreview hands a BackupZipSource to buildPreview, which reads only the manifest and checks
 * that each chapter entry exists. Both paths apply the same manifest rules: schemaVersion is
 * clamped to at least 1, non-object books and chapters are skipped, chapters whose file is absent
 * are counted, and a book left with no chapters is dropped. Unrecoverable problems surface as
 * ImportException.
 */
package com.teldera.app.util.importer

import com.teldera.app.data.db.entity.ChapterEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipInputStream

/**
 * 识别并解析本 App 自己导出的备份 zip。
 *
 * ## 识别策略
 * 检查 zip 内是否存在根目录 `manifest.json` 条目。
 *
 * ## 向前兼容
 * - manifest.schemaVersion 版本号目前为 1；更高版本仍尝试解析，并记一条提示。
 * - 未读取的字段会被忽略，不影响 import。
 */
object BackupParser {

    /** 备份 zip 内 manifest 文件名。 */
    private const val MANIFEST = "manifest.json"

    /** 预扫时 manifest.json 允许的最大字节数（8 MiB）。 */
    private const val MAX_MANIFEST_BYTES = 8L * 1024 * 1024

    /** 目前支持的 schemaVersion；大于此值仍可尝试解析，但记一条提示。 */
    const val SCHEMA_VERSION = 1

    /**
     * 快速判断字节数组是否像自己导出的备份 zip。
     * 只检查是否存在根目录 manifest.json 条目，不解析内容；最多扫描 10000 个条目。
     */
    fun isBackup(bytes: ByteArray): Boolean {
        // Any exception, such as one from a corrupt or non-zip byte array, turns into false rather
        // than propagating.
        return try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var found = false
                var guard = 0
                // Post-increment lets the loop run for guard 0 through 9999, so at most 10000
                // entries are examined before giving up with false.
                while (guard++ < 10000) {
                    val entry = zis.nextEntry ?: break
                    // The name must equal manifest.json exactly, so an entry like
                    // "sub/manifest.json" in a folder does not count.
                    if (entry.name == MANIFEST) {
                        found = true
                        break
                    }
                    // Skips the rest of this entry's data before the next nextEntry call.
                    zis.closeEntry()
                }
                found
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 把 zip 字节解析成 [ImportBatch]。
     * 任何不可恢复的损坏抛 [ImportException]；缺失文件、格式问题写入 issues。
     */
    @Throws(ImportException::class)
    fun parse(fileName: String?, bytes: ByteArray): ImportBatch {
        // Every entry is decoded up front into a name-to-bytes map; chapter lookups below use the
        // manifest's file strings as keys into it.
        val entries = readEntries(bytes)

        // 1. manifest
        val manifestBytes = entries[MANIFEST]
            ?: throw ImportException("备份文件里缺少 $MANIFEST")
        val root: Map<*, *> = try {
            // A manifest whose top level parses to something other than an object, such as an
            // array, gets the "not a valid JSON object" error.
            Json.parse(TextDecoder.decode(manifestBytes).text) as? Map<*, *>
                ?: throw ImportException("manifest.json 不是有效的 JSON 对象")
        } catch (e: IllegalArgumentException) {
            throw ImportException("manifest.json 格式错误：${e.message}")
        }

        // Missing or non-numeric gives 1, 0 or -3 becomes 1, 2.7 becomes 2; the result feeds both
        // the newer-version warning and each book's sourceNote.
        val schemaVersion = (root["schemaVersion"] as? Number)?.toInt()?.coerceAtLeast(1) ?: 1
        val booksArr = root["books"] as? List<*>
            ?: throw ImportException("manifest.json 里没有 books 列表")

        val issues = mutableListOf<String>()
        // A newer schema is still parsed; only a batch-level warning is added.
        if (schemaVersion > SCHEMA_VERSION) {
            issues += "备份来自更新版本的 App（v$schemaVersion），部分字段可能读不了"
        }

        // 2. 每本书作 ImportBookDraft
        val bookDrafts = mutableListOf<ImportBookDraft>()
        for (b in booksArr) {
            // Entries that are not objects are dropped without adding any issue.
            val book = b as? Map<*, *> ?: continue
            val bookId = string(book, "id").takeIf { it.isNotBlank() }
            val title = string(book, "title").trim().ifBlank { "未命名作品" }

            val mainChapters = mutableListOf<ImportChapterDraft>()
            val notes = mutableListOf<ImportChapterDraft>()
            var missingFiles = 0
            val chArr = book["chapters"] as? List<*>
            if (chArr != null) {
                for (c in chArr) {
                    val ch = c as? Map<*, *> ?: continue
                    val file = string(ch, "file")
                    // The manifest's file value must match an entry name exactly; chapters with no
                    // match are counted and skipped rather than failing the import.
                    val contentBytes = entries[file]
                    if (contentBytes == null) {
                        missingFiles++
                        continue
                    }
                    val chTitle = string(ch, "title").trim().ifBlank { "未命名章节" }
                    val content = TextDecoder.decode(contentBytes).text
                    val draft = ImportChapterDraft(
                        title = chTitle,
                        content = content,
                        id = string(ch, "id").takeIf { it.isNotBlank() },
                        sortOrder = number(ch, "sortOrder")?.toInt(),
                        pinned = ch["pinned"] as? Boolean ?: false,
                        createdAt = number(ch, "createdAt"),
                        updatedAt = number(ch, "updatedAt")
                    )
                    // kind 为 1 时归入 notes，其余（含缺失）按正文处理
                    val kind = number(ch, "kind")?.toInt() ?: 0
                    // A negative or non-numeric kind becomes 0 through number(), and every chapter
                    // whose kind is not ChapterEntity.KIND_RELATED goes to the main list.
                    if (kind == ChapterEntity.KIND_RELATED) notes += draft else mainChapters += draft
                }
            }
            // A book with no chapters listed, or with all chapter files missing, is reported at
            // batch level and left out instead of causing a throw.
            if (mainChapters.isEmpty() && notes.isEmpty()) {
                issues += "《$title》里没有可恢复的内容，已跳过"
                continue
            }
            val bookIssues = mutableListOf<String>()
            // Missing files are reported in this book's own warnings, while skipped books go in
            // the batch-level issues.
            if (missingFiles > 0) {
                bookIssues += "有 $missingFiles 个章节文件缺失，已跳过"
            }
            bookDrafts += ImportBookDraft(
                title = title,
                chapters = mainChapters,
                related = notes,
                warnings = bookIssues,
                sourceNote = "备份 · v$schemaVersion",
                id = bookId,
                tags = string(book, "tags"),
                createdAt = number(book, "createdAt"),
                updatedAt = number(book, "updatedAt")
            )
        }

        // If books is an empty list and the version is 1, issues is empty and the default message
        // is used; with version 2, the newer-version warning becomes the exception message.
        if (bookDrafts.isEmpty()) {
            throw ImportException(issues.joinToString("\n").ifBlank { "备份里没有可以恢复的书籍" })
        }
        return ImportBatch(books = bookDrafts, warnings = issues)
    }

    /**
     * 接收 [File]，通过 [BackupZipSource] 检查是否存在 manifest.json，不解析内容。
     * 对任何无法读取的文件返回 false。
     */
    fun isBackup(file: File): Boolean {
        return try {
            // use closes the BackupZipSource whether hasEntry succeeds or throws.
            BackupZipSource(file).use { it.hasEntry(MANIFEST) }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 流式探测版本：用于没有本地 [File] 的输入。逐条扫描 zip 条目，
     * 读到 manifest.json 条目就返回，不把整个 zip 读进内存。
     *
     * 注意：
     * - 扫描结束后会关闭传入的流。
     * - 不抛异常：任何无法读取的流都返回 false。
     */
    fun isBackup(input: InputStream, charset: Charset = Charsets.UTF_8): Boolean {
        return try {
            isBackupStrict(input, charset)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 与 [isBackup] 相同，但读取错误直接抛出。条目名中的 `\` 归一化为 `/` 后比较；
     * 最多扫描 10000 个条目，超过视为不是备份。
     */
    @Throws(IOException::class)
    fun isBackupStrict(input: InputStream, charset: Charset = Charsets.UTF_8): Boolean {
        // use closes the caller's stream on every exit, including the early return true; the
        // charset decodes entry names.
        ZipInputStream(input, charset).use { zis ->
            var guard = 0
            while (guard++ < 10000) {
                val entry = zis.nextEntry ?: return false // EOF
                // Backslashes become slashes before comparing, so "a\manifest.json" becomes
                // "a/manifest.json" and still does not match; only the root name does.
                val name = entry.name.replace('\\', '/')
                if (name == MANIFEST) {
                    return true
                }
                zis.closeEntry()
            }
            // Reached only after 10000 entries were read without hitting the end or the manifest.
            return false
        }
    }

    /**
     * 预扫备份：只读根 manifest.json 的元数据并确认各章节文件存在，
     * 不读章节正文。
     */
    fun parsePreview(file: File): BackupPreviewPlan {
        return try {
            BackupZipSource(file).use { src ->
                buildPreview(src)
            }
        } catch (e: ImportException) {
            throw e
        } catch (e: Exception) {
            throw ImportException("备份读取失败：${e.message ?: "文件可能已损坏"}")
        }
    }

    private fun buildPreview(src: BackupZipSource): BackupPreviewPlan {
        // The MAX_MANIFEST_BYTES cap is handed to readText, and the manifest text goes straight to
        // the JSON parser.
        val manifestText = src.readText(MANIFEST, MAX_MANIFEST_BYTES)
        val root: Map<*, *> = try {
            Json.parse(manifestText) as? Map<*, *>
                ?: throw ImportException("manifest.json 不是有效的 JSON 对象")
        } catch (e: IllegalArgumentException) {
            throw ImportException("manifest.json 格式错误：${e.message}")
        }

        val schemaVersion = (root["schemaVersion"] as? Number)?.toInt()?.coerceAtLeast(1) ?: 1
        val booksArr = root["books"] as? List<*>
            ?: throw ImportException("manifest.json 里没有 books 列表")

        val issues = mutableListOf<String>()
        if (schemaVersion > SCHEMA_VERSION) {
            issues += "备份来自更新版本的 App（v$schemaVersion），部分字段可能读不了"
        }

        val books = mutableListOf<BackupPreviewBook>()
        for (b in booksArr) {
            val book = b as? Map<*, *> ?: continue
            val bookId = string(book, "id").takeIf { it.isNotBlank() }
            val title = string(book, "title").trim().ifBlank { "未命名作品" }

            val mainChapters = mutableListOf<BackupPreviewChapter>()
            val notes = mutableListOf<BackupPreviewChapter>()
            var missingFiles = 0
            val chArr = book["chapters"] as? List<*>
            if (chArr != null) {
                for (c in chArr) {
                    val ch = c as? Map<*, *> ?: continue
                    val file = string(ch, "file")
                    // A blank file value counts as missing without probing the zip; otherwise only
                    // the entry's presence is checked and its content is never read.
                    if (file.isBlank() || !src.hasEntry(file)) {
                        missingFiles++
                        continue
                    }
                    val chapter = BackupPreviewChapter(
                        id = string(ch, "id").takeIf { it.isNotBlank() },
                        title = string(ch, "title").trim().ifBlank { "未命名章节" },
                        entryName = file,
                        sortOrder = number(ch, "sortOrder")?.toInt(),
                        pinned = ch["pinned"] as? Boolean ?: false,
                        createdAt = number(ch, "createdAt"),
                        updatedAt = number(ch, "updatedAt"),
                        wordCount = number(ch, "wordCount") ?: 0L
                    )
                    val kind = number(ch, "kind")?.toInt() ?: 0
                    if (kind == ChapterEntity.KIND_RELATED) notes += chapter else mainChapters += chapter
                }
            }
            if (mainChapters.isEmpty() && notes.isEmpty()) {
                issues += "《$title》里没有可恢复的内容，已跳过"
                continue
            }
            val bookIssues = mutableListOf<String>()
            if (missingFiles > 0) {
                bookIssues += "有 $missingFiles 个章节文件缺失，已跳过"
            }
            books += BackupPreviewBook(
                id = bookId,
                title = title,
                tags = string(book, "tags"),
                createdAt = number(book, "createdAt"),
                updatedAt = number(book, "updatedAt"),
                chapters = mainChapters,
                related = notes,
                warnings = bookIssues,
                sourceNote = "备份 · v$schemaVersion"
            )
        }

        if (books.isEmpty()) {
            throw ImportException(issues.joinToString("\n").ifBlank { "备份里没有可以恢复的书籍" })
        }
        // Unlike ImportBatch, the preview plan also carries the parsed schemaVersion.
        return BackupPreviewPlan(
            schemaVersion = schemaVersion,
            books = books,
            warnings = issues
        )
    }

    /** 读出 zip 内全部条目；默认编码读不了文件名时改用 GBK 重试。 */
    private fun readEntries(bytes: ByteArray): Map<String, ByteArray> {
        val fallback = "文件可能已损坏"
        return try {
            ZipArchive.read(bytes)
        } catch (e: IllegalArgumentException) {
            try {
                // When ZipArchive.read throws IllegalArgumentException with the default charset,
                // decoding is tried once more with GBK, and any failure of that retry becomes an
                // ImportException.
                ZipArchive.read(bytes, Charset.forName("GBK"))
            } catch (e1: Exception) {
                throw ImportException("备份读取失败：${e1.message ?: fallback}")
            }
        } catch (e: ImportException) {
            throw e
        } catch (e: Exception) {
            throw ImportException("备份读取失败：${e.message ?: fallback}")
        }
    }

    // ---- 宽松取值：类型不符时按缺失处理，负数视为缺失 ----

    private fun string(map: Map<*, *>, key: String): String = map[key] as? String ?: ""
    /**
     * Non-numbers give null and fractions are truncated by toLong, so 3.9 gives 3 and -5 gives
     * null.
     */
    private fun number(map: Map<*, *>, key: String): Long? {
        val n = map[key] as? Number ?: return null
        val v = n.toLong()
        return if (v >= 0) v else null
    }

}
