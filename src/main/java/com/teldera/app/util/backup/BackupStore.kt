/*
 * Stores backup snapshots under filesDir/backups, keyed by content hash. Each snapshot is a
 * directory under snapshots/ holding manifest.json, and index.json holds one SnapshotInfo summary
 * per snapshot. Chapter bodies are stored once each in blobs/, named by their hash, so a body
 * shared by several snapshots takes one file. prune and delete remove only snapshot directories
 * and index entries; gc later deletes every blob whose name does not appear as a "hash" value in
 * some readable manifest on disk. cleanup, deleteAndGc and withBackupLock hold backupIoMutex; the
 * other methods take no lock, so blob writes and the manifest that names them can be kept apart
 * from gc by running them inside withBackupLock.
 */
package com.teldera.app.util.backup

import android.content.Context
import com.teldera.app.util.Hashes
import com.teldera.app.util.importer.Json
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 备份持有者：只负责"放"。manifest 放在 snapshot 子目录，正文 blob 放在 blobs/ 目录树——
 * 同 Hash 跨快照自动复用，快照只记录引用，删除采用"先摘 manifest，再 GC 孤儿 blob"的安全契约。
 */
class BackupStore(context: Context) {
    /**
     * Only the application context is kept, so a store never holds on to an Activity.
     */
    val context: Context = context.applicationContext
    private val root = File(context.filesDir, "backups")
    private val snapshotsDir = File(root, "snapshots")
    /**
     * A blob's path is blobs/<first two characters of hash>/<hash>; for example, hash "ab12…" is
     * stored at blobs/ab/ab12….
     */
    private val blobsDir = File(root, "blobs")
    /**
     * index.json is a summary only; cleanup can rebuild missing entries from the manifests in
     * snapshots/.
     */
    private val indexFile = File(root, "index.json")

    /**
     * mkdirs() is a no-op on existing directories, so saveIndex and cleanup call this every time.
     */
    fun ensureLayout() {
        snapshotsDir.mkdirs()
        blobsDir.mkdirs()
    }

    fun snapshotDir(snapshotId: String): File = File(snapshotsDir, snapshotId)
    fun manifestFile(snapshotId: String): File = File(snapshotDir(snapshotId), "manifest.json")

    // ---- Blob 读写 ----
    fun blobFile(hash: String): File = File(File(blobsDir, hash.take(2)), hash)
    fun hasBlob(hash: String): Boolean = blobFile(hash).isFile
    /**
     * File.length() returns 0 for a missing file, so 0 does not tell a missing blob from an empty
     * one.
     */
    fun blobSize(hash: String): Long = blobFile(hash).length()
    /** 落盘一个正文（已存在则跳过——即"复用"）；先写 .tmp 再改名，避免半截文件。 */
    fun writeBlob(hash: String, bytes: ByteArray): Boolean {
        // Returns true only when a new blob was written and renamed into place; false means an
        // existing file was reused or renameTo failed.
        val target = blobFile(hash)
        // An existing file is taken as identical content because its name is the hash; the bytes
        // are not compared.
        if (target.isFile) return false // 复用

        target.parentFile?.mkdirs()
        // The temp file sits beside the target, so the rename stays in one directory; a leftover
        // .tmp is deleted by cleanup, and gc also deletes it because its name never equals a hash.
        val tmp = File(target.parentFile, "$hash.tmp")
        tmp.writeBytes(bytes)
        return tmp.renameTo(target)
    }
    /** 读一个正文 bytes；不存在或读取失败返回 null。 */
    fun readBlob(hash: String): ByteArray? = runCatching { blobFile(hash).readBytes() }.getOrNull()

    // ---- 快照索引 ----
    fun list(): List<SnapshotInfo> = loadIndex().sortedByDescending { it.createdAt }
    fun find(snapshotId: String): SnapshotInfo? = loadIndex().find { it.id == snapshotId }
    fun add(info: SnapshotInfo) {
        // An entry with the same id is replaced and the new one appended, so file order is not
        // creation order; list sorts on read.
        val items = loadIndex().filter { it.id != info.id }.toMutableList()
        items.add(info)
        saveIndex(items)
    }
    /** 删除快照：删除快照目录 + 从索引去除；不删 blob（复用安全，交 GC）。 */
    fun delete(snapshotId: String) {
        // The directory goes first and the index second; if the process stops in between, cleanup
        // drops the index entry whose directory is gone.
        snapshotDir(snapshotId).deleteRecursively()
        saveIndex(loadIndex().filter { it.id != snapshotId }.toMutableList())
    }


    /**
     * 删除快照 + 同步 gc。
     * 整体持 `backupIoMutex`，避免与 cleanup 并发造成索引不一致。
     */
    suspend fun deleteAndGc(snapshotId: String): Int = backupIoMutex.withLock {
        // backupIoMutex is a non-reentrant kotlinx Mutex, so calling this from inside
        // withBackupLock or cleanup suspends forever; the return value is gc's deleted-blob count.
        delete(snapshotId)
        gc()
    }


    /**
     * 在 `backupIoMutex` 下执行 block，使其不与 cleanup / deleteAndGc 并发。
     */
    suspend fun <T> withBackupLock(block: suspend () -> T): T = backupIoMutex.withLock { block() }

    /** 保留规则：总份 ≤20 与总容量 ≤2GiB，同时满足，谁先满足谁触发。
     *  容量超限时从最旧起删，但至少保留最新 1 个。返回已删除的快照 id。 */
    fun prune(): List<String> {
        // Example: with 25 snapshots, the newest 20 are kept by count; if those 20 exceed 2 GiB,
        // the loop below drops kept ones from the oldest until the total fits.
        val sorted = loadIndex().sortedByDescending { it.createdAt }
        if (sorted.isEmpty()) return emptyList()

        val keep = sorted.take(KEEP_TOTAL).map { it.id }.toMutableSet()
        // This sums the recorded totalBytes of the kept entries, not the disk usage of blobs/.
        var total = sorted.filter { it.id in keep }.sumOf { it.totalBytes }
        if (total > MAX_TOTAL_BYTES) {
            val newestId = sorted.first().id
            // 从最旧起删，至少留最新 1 个
            for (snapshot in sorted.filter { it.id in keep }.sortedBy { it.createdAt }) {
                // Trace: kept A, B, C (oldest to newest) at 1.5 GiB each gives a total of 4.5.
                // Removing A leaves 3, removing B leaves 1.5, then the loop stops. A single 3 GiB
                // snapshot stays because keep.size is 1.
                if (total > MAX_TOTAL_BYTES && keep.size > 1) {
                    if (snapshot.id != newestId) {
                        keep.remove(snapshot.id)
                        total -= snapshot.totalBytes
                    }
                } else break
            }
        }
        val toDelete = sorted.filter { it.id !in keep }
        // Only snapshot directories are removed here; their blobs stay until gc runs.
        toDelete.forEach { snapshotDir(it.id).deleteRecursively() }
        // index.json is rewritten only when at least one snapshot was pruned.
        if (toDelete.isNotEmpty()) saveIndex(sorted.filter { it.id in keep }.toMutableList())

        return toDelete.map { it.id }
    }

    /**
     * 清理：按全快照正文 Hash 取并集，删除不被任何快照引用的 blob，顺带清走空目录。
     * 返回删除的 blob 数。
     */
    fun gc(): Int {
        // References come from the manifests on disk, not from index.json, so a snapshot that is
        // not yet indexed still protects its blobs.
        val referenced = mutableSetOf<String>()
        snapshotsDir.listFiles()?.forEach { snap ->
            val manifest = File(snap, "manifest.json")
            if (manifest.isFile) {
                // A manifest that fails to read or parse adds no hashes.
                runCatching { collectHashes(Json.parse(manifest.readText()), referenced) }
            }
        }

        var removed = 0
        // Every file in the tree whose name is not a collected hash is deleted, and only
        // successful deletes are counted.
        blobsDir.walkTopDown().filter { it.isFile }.forEach { f ->
            if (f.name !in referenced && f.delete()) removed += 1
        }
        // Only first-level shard directories that are now empty are removed.
        blobsDir.listFiles()?.filter { it.isDirectory && it.listFiles().isNullOrEmpty() }?.forEach { it.delete() }
        return removed
    }

    /**
     * 清理残骸 + 对账 + 调 gc（[gc]），持 `backupIoMutex` 执行。
     *
     * 扫描动作（均为确定性本地 IO）：
     * 1. 删除 `backups/` 下所有 `*.tmp`（上次写入中断留下的半截产物）。
     * 2. 清走空 blob 目录。
     * 3. 对账 index.json vs snapshots/：
     *    - snapshots/ 下孤儿目录（无 manifest.json 或无法解析）→ 删除；
     *    - index.json 项在文件系统缺失 → 从索引摘出；
     *    - 新发现（在 snapshots/ 但不在 index.json）→ 从 manifest 装配 SnapshotInfo 补入（如果 manifest 完整）。
     * 4. 最后调 `gc()` 清不被引用的 blob。
     *
     * 返回 [CleanupResult]，只含统计信息。
     */
    suspend fun cleanup(): CleanupResult = backupIoMutex.withLock {
        // Creating the layout first lets the walks and listFiles below work on a fresh install.
        ensureLayout()
        // 1. 清 .tmp
        var tmpCleared = 0
        // This walks all of backups/, not just blobs/. Clearing .tmp files before step 2 lets a
        // shard that held only a .tmp become empty and be removed.
        root.walkTopDown().filter { it.isFile && it.name.endsWith(".tmp") }.forEach {
            if (it.delete()) tmpCleared += 1
        }

        // 2. 清空 blob 目录
        blobsDir.walkBottomUp().filter { it.isDirectory && it != blobsDir && it.listFiles().isNullOrEmpty() }
            .forEach { it.delete() }
        // 3. 对账
        val indexed = loadIndex().associateBy { it.id }.toMutableMap()
        var orphansRemoved = 0
        var adopted = 0
        // Only directories are examined; stray files directly under snapshots/ are left alone.
        snapshotsDir.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
            val manifest = File(dir, "manifest.json")
            // A directory without a manifest is deleted even if index.json lists it; the
            // removedFromIndex pass below then drops that entry.
            if (!manifest.isFile) {
                // 孤儿目录：无 manifest 即非完整快照，删整个目录
                if (dir.deleteRecursively()) orphansRemoved += 1
                return@forEach
            }
            // 已在索引中 → 跳过
            if (indexed.containsKey(dir.name)) return@forEach
            // 不在索引但 manifest 可读 → 从 manifest 装配 SnapshotInfo 补入
            val info = adopt(dir, manifest)
            // A manifest that cannot be turned into a SnapshotInfo gets its whole directory
            // deleted instead.
            if (info != null) {
                indexed[info.id] = info
                adopted += 1
            } else {
                // manifest 损坏 → 删整个目录
                if (dir.deleteRecursively()) orphansRemoved += 1
            }
        }
        // 索引中的项在文件系统已缺失 → 从索引摘出
        val removedFromIndex = indexed.keys.filter { id -> !snapshotDir(id).isDirectory }
        removedFromIndex.forEach { indexed.remove(it) }
        // index.json is rewritten only when this reconciliation changed something.
        if (adopted > 0 || removedFromIndex.isNotEmpty()) {
            saveIndex(indexed.values.toMutableList())
        }
        // 4. 孤儿 blob
        val blobRemoved = gc()
        CleanupResult(tmpCleared, orphansRemoved, adopted, removedFromIndex.size, blobRemoved)
    }

    /**
     * Returns null when the manifest cannot be read, is not a JSON object or has no "books" list.
     * Inside this function the local root shadows the backups-directory field.
     */
    private fun adopt(dir: File, manifest: File): SnapshotInfo? {
        val bytes = runCatching { manifest.readBytes() }.getOrNull() ?: return null
        val root = runCatching { Json.parse(bytes.toString(Charsets.UTF_8)) as? Map<*, *> }.getOrNull() ?: return null
        val books = root["books"] as? List<*> ?: return null

        var chapterCount = 0
        var totalBytes = 0L
        books.forEach { b ->
            val book = b as? Map<*, *> ?: return@forEach
            val chapters = book["chapters"] as? List<*> ?: return@forEach
            chapters.forEach { c ->
                val ch = c as? Map<*, *> ?: return@forEach
                // Every chapter map counts, even one without content. Example: books with 3 and 1
                // chapters whose content bytes are 100, 200, 300 and 50 give chapterCount 4 and
                // totalBytes 650.
                chapterCount += 1
                val content = ch["content"] as? Map<*, *> ?: return@forEach
                totalBytes += (content["bytes"] as? Number)?.toLong() ?: 0L
            }
        }
        // createdAt falls back to the directory's modification time and trigger falls back to
        // manual. manifestHash is the SHA-256 of the exact bytes read, matching what verify later
        // hashes.
        return SnapshotInfo(
            id = dir.name,
            createdAt = (root["createdAt"] as? Number)?.toLong() ?: dir.lastModified(),
            trigger = (root["trigger"] as? String) ?: TRIGGER_MANUAL,
            bookCount = books.size,
            chapterCount = chapterCount,
            totalBytes = totalBytes,
            manifestHash = Hashes.sha256(bytes),
        )
    }

    // ---- 校验（manifest Hash + blob 长度与 Hash）----
    fun verify(snapshotId: String): VerifyReport {
        // An unknown id yields a failed report with zero chapters and no messages.
        val info = find(snapshotId) ?: return VerifyReport(snapshotId, false, 0, emptyList(), emptyList())
        val mf = manifestFile(snapshotId)
        if (!mf.isFile) return VerifyReport(snapshotId, false, 0, listOf("manifest.json 缺失"), emptyList())

        val bytes = mf.readBytes()
        // A hash mismatch does not stop the blob checks, so the report still lists missing and
        // corrupt chapters.
        val manifestOk = Hashes.sha256(bytes) == info.manifestHash
        // A manifest that will not parse reports manifestOk as false even when its hash matched.
        val manifest = runCatching { Json.parse(bytes.toString(Charsets.UTF_8)) as? Map<*, *> }.getOrNull()
            ?: return VerifyReport(snapshotId, false, 0, listOf("manifest.json 无法解析"), emptyList())

        val missing = mutableListOf<String>()
        val corrupt = mutableListOf<String>()
        var total = 0
        (manifest["books"] as? List<*>)?.forEach { b ->
            val book = b as? Map<*, *> ?: return@forEach
            val title = book["title"] as? String ?: "未命名"
            (book["chapters"] as? List<*>)?.forEach { c ->
                val ch = c as? Map<*, *> ?: return@forEach
                val content = ch["content"] as? Map<*, *> ?: return@forEach
                // Chapters without a content hash are skipped and are not counted in total.
                val hash = content["hash"] as? String ?: return@forEach
                // The label is the book title in 《》 followed by the chapter title, with
                // placeholders when either title is missing.
                val label = "《$title》${ch["title"] as? String ?: "未命名章节"}"
                val length = (content["bytes"] as? Number)?.toLong() ?: 0L
                total += 1
                checkBlob(missing, corrupt, label, hash, length)
            }
        }

        return VerifyReport(snapshotId, manifestOk, total, missing, corrupt)
    }

    private fun checkBlob(missing: MutableList<String>, corrupt: MutableList<String>,
                          label: String, hash: String, length: Long) {
        // Checks run in order: existence, then length, then hash, so a blob is read in full only
        // when its length already matches.
        val bf = blobFile(hash)
        if (!bf.isFile) {
            missing.add(label)
        } else if (bf.length() != length) {
            corrupt.add("$label（长度不符）")
        } else if (runCatching { Hashes.sha256(bf.readBytes()) }.getOrNull() != hash) {
            corrupt.add("$label（内容已损坏）")
        }

    }

    // ---- index.json ----
    private fun loadIndex(): MutableList<SnapshotInfo> {
        if (!indexFile.isFile) return mutableListOf()
        // Any read or parse failure returns an empty list, so a damaged index looks like no
        // snapshots until cleanup re-adopts them from manifests.
        return runCatching {
            val root = Json.parse(indexFile.readText()) as? Map<*, *> ?: return mutableListOf()
            (root["snapshots"] as? List<*>)?.mapNotNull { s ->
                val m = s as? Map<*, *> ?: return@mapNotNull null
                // Entries without a string id are dropped; every other field falls back to a
                // default.
                SnapshotInfo(
                    id = m["id"] as? String ?: return@mapNotNull null,
                    createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L,
                    trigger = m["trigger"] as? String ?: TRIGGER_MANUAL,
                    bookCount = (m["bookCount"] as? Number)?.toInt() ?: 0,
                    chapterCount = (m["chapterCount"] as? Number)?.toInt() ?: 0,
                    totalBytes = (m["totalBytes"] as? Number)?.toLong() ?: 0L,
                    manifestHash = m["manifestHash"] as? String ?: "",
                    status = m["status"] as? String ?: "complete",
                )
            }?.toMutableList() ?: mutableListOf()
        }.getOrDefault(mutableListOf())
    }

    /**
     * The whole list is rewritten each time. schemaVersion is written, but loadIndex does not read
     * it.
     */
    private fun saveIndex(items: List<SnapshotInfo>) {
        ensureLayout()
        val root = linkedMapOf<String, Any?>(
            "schemaVersion" to INDEX_VERSION,
            "snapshots" to items.map { s ->
                linkedMapOf<String, Any?>(
                    "id" to s.id,
                    "createdAt" to s.createdAt,
                    "trigger" to s.trigger,
                    "bookCount" to s.bookCount,
                    "chapterCount" to s.chapterCount,
                    "totalBytes" to s.totalBytes,
                    "manifestHash" to s.manifestHash,
                    "status" to s.status,
                )
            },
        )
        indexFile.writeText(Json.stringify(root))
    }

    /**
     * Collects a string "hash" from maps at any depth, so gc does not depend on where the manifest
     * nests its content entries.
     */
    private fun collectHashes(node: Any?, into: MutableSet<String>) {
        when (node) {
            is Map<*, *> -> {
                (node["hash"] as? String)?.let { into.add(it) }
                node.values.forEach { collectHashes(it, into) }
            }
            is List<*> -> node.forEach { collectHashes(it, into) }
        }
    }

    companion object {
        /**
         * These trigger strings are stored in index.json, and adopt reads them back from
         * manifests.
         */
        const val TRIGGER_MANUAL = "manual"
        const val TRIGGER_AUTO = "auto"

        /** 保留上限：总份数 ≤ 20。 */
        const val KEEP_TOTAL = 20
        /** 保留上限：总容量 ≤ 2 GiB。 */
        const val MAX_TOTAL_BYTES = 2L * 1024L * 1024L * 1024L
        /**
         * INDEX_VERSION is written to index.json as schemaVersion.
         */
        const val INDEX_VERSION = 2
    }
}

// 备份 IO 的全局互斥锁。
/**
 * 串行化备份 IO 的全局锁：deleteAndGc / withBackupLock / cleanup 均在其下执行。
 */
internal val backupIoMutex = Mutex()
