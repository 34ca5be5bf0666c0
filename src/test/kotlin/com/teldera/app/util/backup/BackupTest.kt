/*
 * Exercises backups end to end with two separate in-memory repositories. A book seeded into source
 * is exported, snapshotted, verified, damaged, garbage-collected and cleaned up, and restores are
 * checked in target. The tests address BackupStore's content blobs by the SHA-256 of their text,
 * which lets them corrupt or delete a given chapter's blob directly. SnapshotParser runs inside
 * withBackupLock.
 */
package com.teldera.app.util.backup

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.Hashes
import com.teldera.app.util.TestRepo
import com.teldera.app.util.importer.BookParser
import com.teldera.app.util.importer.ImportBookDraft
import com.teldera.app.util.importer.ImportChapterDraft
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A second repository lets a restore be checked in an empty library while source still holds
     * the original.
     */
    private val source = TestRepo(context)
    private val target = TestRepo(context)
    private val store = BackupStore(context)

    @After fun close() {
        source.db.close()
        target.db.close()
    }

    /**
     * One book with two chapters and one related item, so the backup counts 3 items.
     */
    private suspend fun seed(): String = source.repo.importBooks(listOf(ImportBookDraft(
        "书", listOf(ImportChapterDraft("第一章", "甲"), ImportChapterDraft("第二章", "乙")), listOf(ImportChapterDraft("人物", "张三")),
    ))).bookIds.single()

    private suspend fun assertSameBook(id: String, into: TestRepo) {
        assertEquals("书", into.repo.book(id)?.title)
        assertEquals(listOf("第一章" to "甲", "第二章" to "乙"), into.items(id, 0))
        assertEquals(listOf("人物" to "张三"), into.items(id, 1))
    }

    @Test fun zipBackupImportsBackAsTheSameBooks() = runBlocking {
        val id = seed()
        val backup = BackupExporter.build(context, source.repo.booksForBackup(), source.repo::chaptersForBackup)
        assertEquals(3, backup.chapterCount)
        val batch = BookParser.parse(backup.fileName, null, backup.file.readBytes())
        // Importing into the empty library keeps the book's id.
        assertSameBook(target.repo.importBooks(batch.books).bookIds.single().also { assertEquals(id, it) }, target)
        // Restoring into the library that still holds the book makes a copy.
        val copy = source.repo.importBooks(batch.books)
        assertEquals(listOf("书（副本）"), copy.titles)
        assertEquals(1, copy.copiedCount)
    }

    @Test fun snapshotIsListedVerifiedAndRestored() = runBlocking {
        val id = seed()
        val info = SnapshotCreator(source.repo, store).create(BackupStore.TRIGGER_MANUAL)
        assertEquals(listOf(info), store.list())
        // The recorded manifest hash is the SHA-256 of the manifest file's bytes.
        assertEquals(Hashes.sha256(store.manifestFile(info.id).readBytes()), info.manifestHash)
        // Creating a snapshot also records its time as the last backup time.
        assertEquals(info.createdAt, BackupSettings.lastBackupAt(context))
        assertTrue(store.verify(info.id).ok)
        val batch = store.withBackupLock { SnapshotParser.parse(info.id, store) }
        assertSameBook(target.repo.importBooks(batch.books).bookIds.single().also { assertEquals(id, it) }, target)
    }

    @Test fun verifyReportsDamagedBlobsAndDeleteAndGcRemovesThem() = runBlocking {
        seed()
        val info = SnapshotCreator(source.repo, store).create(BackupStore.TRIGGER_MANUAL)
        // Overwriting 甲's blob with other text makes its hash mismatch, and deleting 乙's blob
        // makes it missing. The report labels each entry by book and chapter title.
        store.blobFile(Hashes.sha256("甲")).writeText("乙")
        store.blobFile(Hashes.sha256("乙")).delete()
        val report = store.verify(info.id)
        assertEquals(listOf("《书》第二章"), report.missing)
        assertEquals(listOf("《书》第一章（内容已损坏）"), report.corrupted)
        assertEquals(2, store.deleteAndGc(info.id))
        assertTrue(store.list().isEmpty())
        // Once the only snapshot is deleted, even the intact related item's blob is collected.
        assertFalse(store.hasBlob(Hashes.sha256("张三")))
    }

    @Test fun cleanupRemovesLeftoversAndAdoptsUnlistedSnapshots() = runBlocking {
        seed()
        val info = SnapshotCreator(source.repo, store).create(BackupStore.TRIGGER_AUTO)
        // Deleting the index leaves the snapshot on disk but unlisted, so cleanup must find it and
        // list it again.
        File(context.filesDir, "backups/index.json").delete()
        store.snapshotDir("orphan").mkdirs()
        // A stray .tmp file placed in the directory that holds blobFile("ab").
        File(store.blobFile("ab").parentFile, "x.tmp").apply { parentFile!!.mkdirs() }.writeText("")
        // The whole result is compared, so any extra or missing removal or adoption fails the
        // test.
        assertEquals(CleanupResult(1, 1, 1, 0, 0), store.cleanup())
        assertEquals(listOf(info), store.list())
    }
}
