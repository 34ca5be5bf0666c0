/*
 * Saves the whole library as one backup snapshot while holding backupIoMutex. create() walks every
 * book and its chapter metadata and passes each chapter to storeContent. storeContent puts the
 * chapter body into the shared object store under its SHA-256 hash. create() then writes the
 * manifest, registers the resulting SnapshotInfo, and prunes and garbage-collects the store.
 * nextId picks a directory name no existing snapshot uses.
 */
package com.teldera.app.util.backup

import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.Hashes
import com.teldera.app.util.importer.Json
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把当前书库全量存为一份快照：清单写在快照目录下的 manifest.json，
 * 章节正文按内容哈希写进对象库，已存在的内容不重复写入。
 * 全程持有 [backupIoMutex]。
 */
class SnapshotCreator(
    private val repository: WriterRepository,
    private val store: BackupStore,
) {

    @Throws(FileNotFoundException::class)
    suspend fun create(trigger: String): SnapshotInfo = backupIoMutex.withLock {
        // The store layout is prepared before snapshotDir is resolved and created below.
        store.ensureLayout()
        val createdAt = System.currentTimeMillis()
        // The id is derived from the same createdAt that goes into the manifest, so the directory
        // name and the recorded time match.
        val id = nextId(createdAt, trigger)
        val dir = store.snapshotDir(id).also { it.mkdirs() }

        val books = repository.booksForBackup()
        var chapterCount = 0
        var totalBytes = 0L
        val bookList = books.map { book ->
            val chapters = repository.chaptersMetaForBackup(book.id)
            val chapterList = chapters.map { ch ->
                val contentRef = storeContent(ch)
                // The bytes value is whatever blobSize or data.size returned, so it is read
                // through Number before summing.
                totalBytes += (contentRef["bytes"] as Number).toLong()
                chapterCount++
                linkedMapOf(
                    "id" to ch.id,
                    "title" to ch.title,
                    "kind" to ch.kind,
                    "sortOrder" to ch.sortOrder,
                    "wordCount" to ch.wordCount,
                    "pinned" to ch.pinned,
                    "createdAt" to ch.createdAt,
                    "updatedAt" to ch.updatedAt,
                    "content" to contentRef,
                )
            }
            linkedMapOf<String, Any?>(
                "id" to book.id,
                "title" to book.title,
                "tags" to book.tags,
                "createdAt" to book.createdAt,
                "updatedAt" to book.updatedAt,
                "chapters" to chapterList,
            )
        }

        val manifest = linkedMapOf<String, Any?>(
            "app" to BackupFormat.APP_ID,
            "schemaVersion" to SCHEMA_VERSION,
            "snapshotId" to id,
            "createdAt" to createdAt,
            "trigger" to trigger,
            "bookCount" to books.size,
            "chapterCount" to chapterCount,
            "totalBytes" to totalBytes,
            "books" to bookList,
        )
        // manifestHash below is computed over these exact bytes, so it describes the file as
        // written.
        val manifestBytes = Json.stringify(manifest).toByteArray(Charsets.UTF_8)
        val tmp = File(dir, "manifest.json.tmp")
        tmp.writeBytes(manifestBytes)
        // The manifest is written to a temp file and renamed, so manifest.json appears only once
        // complete; a failed rename throws IllegalStateException.
        if (!tmp.renameTo(File(dir, "manifest.json"))) error("写入快照清单失败")

        val info = SnapshotInfo(
            id = id,
            createdAt = createdAt,
            trigger = trigger,
            bookCount = books.size,
            chapterCount = chapterCount,
            totalBytes = totalBytes,
            manifestHash = Hashes.sha256(manifestBytes),
        )
        // The new snapshot is registered before prune and gc run.
        store.add(info)
        store.prune()
        store.gc()
        BackupSettings.markBackupDone(store.context, createdAt)
        info
    }

    /** 把章节正文写入对象库并返回 content 引用块（hash + bytes）。 */
    @Throws(FileNotFoundException::class)
    private suspend fun storeContent(chapter: ChapterEntity): Map<String, Any?> {
        val hash = chapter.contentHash
        // Only a non-blank stored hash whose blob already exists skips rereading the chapter body.
        if (hash.isNotBlank() && store.hasBlob(hash)) {
            return linkedMapOf("hash" to hash, "bytes" to store.blobSize(hash))
        }
        // 重算哈希，避免库里 contentHash 失校。
        val content = repository.content(chapter.id)
        val data = content.toByteArray(Charsets.UTF_8)
        val realHash = Hashes.sha256(data)
        // A stale contentHash is corrected in the repository before the blob is written under the
        // recomputed hash.
        if (realHash != hash) repository.updateChapterHash(chapter.id, realHash)
        store.writeBlob(realHash, data)
        return linkedMapOf("hash" to realHash, "bytes" to data.size)
    }

    /**
     * The stamp uses the default locale. If a directory named stamp-trigger exists, it tries
     * stamp-trigger-2, then -3, until a free name is found.
     */
    private fun nextId(createdAt: Long, trigger: String): String {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
            .format(Date(createdAt))
        var id = "$stamp-$trigger"
        var n = 2
        while (store.snapshotDir(id).exists()) {
            id = "$stamp-$trigger-$n"
            n++
        }
        return id
    }

    companion object {
        /**
         * Written as schemaVersion in every manifest.
         */
        const val SCHEMA_VERSION = 2
    }
}
