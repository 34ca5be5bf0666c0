/*
 * Turns a backup snapshot's manifest into an ImportBatch of book drafts for the importer. The
 * manifest is read as JSON from the BackupStore. Each chapter's content hash is looked up as a
 * blob in the store, decoded as UTF-8 and filed as a regular or related chapter. Malformed entries
 * are skipped quietly. Missing blobs, empty books and a newer schema add to one shared warning
 * list. An unreadable manifest, or no restorable book, ends in ImportException.
 */
package com.teldera.app.util.backup

import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.importer.ImportBatch
import com.teldera.app.util.importer.ImportBookDraft
import com.teldera.app.util.importer.ImportChapterDraft
import com.teldera.app.util.importer.ImportException
import com.teldera.app.util.importer.Json

/**
 * 把快照直接解析成 [ImportBatch]：manifest 里的书逐本转成 [ImportBookDraft]。
 */
internal object SnapshotParser {

    fun parse(snapshotId: String, store: BackupStore): ImportBatch {
        val manifestFile = store.manifestFile(snapshotId)
        // Without the manifest nothing else can be located, so this fails before any parsing.
        if (!manifestFile.isFile) {
            throw ImportException("这个备份快照的清单不见了，可能已被删除")
        }

        val root = try {
            // A top level that is not a JSON object is rejected, and a parse error raised as
            // IllegalArgumentException is rewrapped with its message.
            Json.parse(manifestFile.readText()) as? Map<*, *>
                ?: throw ImportException("manifest.json 不是有效的 JSON 对象")
        } catch (e: IllegalArgumentException) {
            throw ImportException("manifest.json 格式错误：${e.message}")
        }

        // A manifest with no numeric schemaVersion counts as version 1; a newer version only adds
        // a warning and parsing goes on.
        val schemaVersion = (root["schemaVersion"] as? Number)?.toInt() ?: 1
        val warnings = mutableListOf<String>()
        if (schemaVersion > SnapshotCreator.SCHEMA_VERSION) {
            warnings += "快照来自更新版本的 App（v$schemaVersion），部分字段可能读不了"
        }

        val books = root["books"] as? List<*>
            ?: throw ImportException("快照里没有书籍列表")

        val drafts = mutableListOf<ImportBookDraft>()
        for (item in books) {
            // Book entries that are not maps are dropped without any warning.
            val book = item as? Map<*, *> ?: continue
            val title = (book["title"] as? String)?.trim().orEmpty().ifBlank { "未命名作品" }

            val chapters = mutableListOf<ImportChapterDraft>()
            val related = mutableListOf<ImportChapterDraft>()
            var missingBlobs = 0

            (book["chapters"] as? List<*>)?.forEach chapterLoop@{ ch ->
                val chapter = ch as? Map<*, *> ?: return@chapterLoop
                // A chapter lacking a content map or a string hash is dropped silently and is not
                // counted as missing.
                val content = chapter["content"] as? Map<*, *> ?: return@chapterLoop
                val hash = content["hash"] as? String ?: return@chapterLoop
                val blob = store.readBlob(hash)
                // A null blob means the hashed content file is gone; counting it lets the book
                // report how many chapters were lost.
                if (blob == null) {
                    missingBlobs++
                    return@chapterLoop
                }
                val draft = ImportChapterDraft(
                    title = (chapter["title"] as? String)?.trim().orEmpty().ifBlank { "未命名章节" },
                    content = blob.toString(Charsets.UTF_8),
                    id = (chapter["id"] as? String)?.takeIf { it.isNotBlank() },
                    sortOrder = (chapter["sortOrder"] as? Number)?.toInt(),
                    pinned = chapter["pinned"] as? Boolean ?: false,
                    createdAt = (chapter["createdAt"] as? Number)?.toLong(),
                    updatedAt = (chapter["updatedAt"] as? Number)?.toLong(),
                )
                // Only kind 1 goes to related. Any other value, or a missing kind, goes to
                // chapters.
                when ((chapter["kind"] as? Number)?.toInt()) {
                    ChapterEntity.KIND_RELATED -> related.add(draft)
                    else -> chapters.add(draft)
                }
            }

            // A book with no chapters of either kind is skipped, and its missing-blob count is
            // then not reported.
            if (chapters.isEmpty() && related.isEmpty()) {
                warnings += "《$title》里没有可恢复的内容，已跳过"
                continue
            }
            // This warning lands in the batch-wide list and again, below, in the book's own
            // warnings.
            if (missingBlobs > 0) {
                warnings += "有 $missingBlobs 个内容文件缺失，已跳过"
            }

            drafts.add(
                ImportBookDraft(
                    title = title,
                    chapters = chapters,
                    related = related,
                    warnings = if (missingBlobs > 0) listOf("有 $missingBlobs 个内容文件缺失，已跳过") else emptyList(),
                    sourceNote = "本地快照 · v$schemaVersion",
                    id = (book["id"] as? String)?.takeIf { it.isNotBlank() },
                    tags = book["tags"] as? String ?: "",
                    createdAt = (book["createdAt"] as? Number)?.toLong(),
                    updatedAt = (book["updatedAt"] as? Number)?.toLong(),
                ),
            )
        }

        if (drafts.isEmpty()) {
            // With no books kept, the newline-joined warnings become the error message; the
            // generic text applies only when there are none.
            throw ImportException(warnings.joinToString("\n").ifBlank { "快照里没有可以恢复的书籍" })
        }
        return ImportBatch(drafts, warnings)
    }
}
