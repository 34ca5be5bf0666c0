/*
 * Robolectric tests of the writer repository against a database from TestRepo. Each test runs in
 * runBlocking, so every suspend call finishes before its assertions. Items are split by kind:
 * these tests use 0 for body chapters and 1 for related items. The titles helper reads one kind's
 * list, and net reads today's net word change for one kind. The caller of saveChapter supplies the
 * word count, so each test passes its own.
 */
package com.teldera.app.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.Hashes
import com.teldera.app.util.importer.ImportBookDraft
import com.teldera.app.util.importer.ImportChapterDraft
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.teldera.app.util.TestRepo

@RunWith(RobolectricTestRunner::class)
class WriterRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val testRepo = TestRepo(context)
    private val db = testRepo.db
    private val repo = testRepo.repo
    /**
     * The ISO date from LocalDate.toString, passed to the per-day word queries.
     */
    private val today = LocalDate.now().toString()

    /**
     * JUnit builds a new instance per test, so each test opens its own database and closes it
     * here.
     */
    @After fun close() = db.close()

    /**
     * first() takes the current list from the flow, in the repository's order.
     */
    private suspend fun titles(bookId: String, kind: Int) = repo.observeChapters(bookId, kind).first().map { it.title }

    /**
     * A kind with no row for today counts as 0.
     */
    private suspend fun net(kind: Int) = repo.observeDailyWords(today).first().firstOrNull { it.kind == kind }?.net ?: 0L

    @Test fun createBookAndQuickCreateInspiration() = runBlocking {
        val bookId = repo.createBook("书")
        // A new book starts with the default related items and no body chapters.
        assertEquals(WriterRepository.DEFAULT_RELATED_TITLES, titles(bookId, 1))
        assertEquals(emptyList<String>(), titles(bookId, 0))
        val quick = repo.createBookWithInspiration("速记")
        val item = repo.chapter(quick.chapterId)!!
        assertEquals(quick.bookId, item.bookId)
        assertEquals(WriterRepository.INSPIRATION_TITLE, item.title)
        // The quick-create item is a related item with the inspiration title.
        assertEquals(1, item.kind)
    }

    @Test fun shelfCountsChaptersAndWordsPerKind() = runBlocking {
        val bookId = repo.createBook("书")
        val chapter = repo.createChapter(bookId, "第1章")
        repo.saveChapter(chapter.id, "one two three", 3)
        // One word goes into the first related item, so related words are counted apart from
        // chapter words.
        repo.saveChapter(repo.firstChapter(bookId, 1)!!.id, "note", 1)
        val row = repo.observeBooks().first().single()
        assertEquals(bookId, row.book.id)
        // Only the body chapter is counted; the related items add to relatedWords, not totalWords.
        assertEquals(1, row.chapterCount)
        assertEquals(3L, row.totalWords)
        assertEquals(1L, row.relatedWords)
    }

    @Test fun createAndSaveChapterKeepsCountHashAndDailyStats() = runBlocking {
        val bookId = repo.createBook("书")
        val first = repo.createChapter(bookId, "一")
        val second = repo.createChapter(bookId, "二")
        // Sort order starts at 0 and grows by one per chapter.
        assertEquals(listOf(0, 1), listOf(first.sortOrder, second.sortOrder))
        // A fresh chapter carries the hash of empty text.
        assertEquals(Hashes.sha256(""), first.contentHash)
        repo.saveChapter(first.id, "a b c d e", 5)
        repo.saveChapter(first.id, "a b", 2)
        val saved = repo.chapter(first.id)!!
        assertEquals(2L, saved.wordCount)
        assertEquals(Hashes.sha256("a b"), saved.contentHash)
        assertEquals("a b", repo.content(first.id))
        // 5 added, then 3 deleted.
        assertEquals(2L, net(0))
        // The per-book daily row agrees with the kind-0 net: 5 − 3 = 2.
        assertEquals(2L, repo.observeBookWordsForDay(today).first().single().chapterNet)
    }

    @Test fun renameDeletePinAndReorderChapters() = runBlocking {
        val bookId = repo.createBook("书")
        val a = repo.createChapter(bookId, "A")
        val b = repo.createChapter(bookId, "B")
        repo.saveChapter(b.id, "x y z", 3)
        repo.renameChapter(a.id, "A2")
        repo.setChapterPinned(a.id, true)
        // The new order is the id list given, here B before A.
        repo.reorderChapters(listOf(b.id, a.id))
        assertEquals(listOf("B", "A2"), titles(bookId, 0))
        assertTrue(repo.chapter(a.id)!!.pinned)
        repo.deleteChapter(b.id)
        assertNull(repo.chapter(b.id))
        // A deleted chapter's content reads as empty text, not an error.
        assertEquals("", repo.content(b.id))
        assertEquals(listOf("A2"), titles(bookId, 0))
        // Deleting B takes back its 3 saved words, so today's net returns to 0.
        assertEquals(0L, net(0))
    }

    @Test fun moveItemBetweenChaptersAndRelated() = runBlocking {
        val bookId = repo.createBook("书")
        val chapter = repo.createChapter(bookId, "章")
        repo.saveChapter(chapter.id, "w1 w2 w3 w4", 4)
        repo.moveItemToKind(chapter.id, 1)
        val moved = repo.chapter(chapter.id)!!
        assertEquals(1, moved.kind)
        // A moved item goes after the existing related items: with n default titles its sort order
        // is n.
        assertEquals(WriterRepository.DEFAULT_RELATED_TITLES.size, moved.sortOrder)
        assertEquals(0L, net(0))
        // Its 4 words move with it, so kind 0 drops to 0 and kind 1 rises to 4.
        assertEquals(4L, net(1))
        repo.moveItemToKind(chapter.id, 0)
        assertEquals(listOf("章"), titles(bookId, 0))
        assertEquals(4L, net(0))
    }

    @Test fun searchMatchesTitleAndBodyLiterally() = runBlocking {
        val bookId = repo.createBook("书")
        val c1 = repo.createChapter(bookId, "雨夜")
        val c2 = repo.createChapter(bookId, "晴天")
        repo.saveChapter(c2.id, "外面下着雨，涨了 50% 的水", 10)
        // c1 matches by title, c2 by body; results follow chapter order.
        assertEquals(listOf(c1.id, c2.id), repo.searchChapters(bookId, "雨").map { it.id })
        assertEquals(listOf(c2.id), repo.searchChapters(bookId, "50%").map { it.id })
        // `_` and `%` are literal, not wildcards.
        assertEquals(emptyList<String>(), repo.searchChapters(bookId, "雨_").map { it.id })
        // Read as a wildcard, % would let "5%水" match "50% 的水", and _ would let "雨_" match "雨，";
        // read literally, neither matches.
        assertEquals(emptyList<String>(), repo.searchChapters(bookId, "5%水").map { it.id })
    }

    @Test fun updateInfoTagsAndCover() = runBlocking {
        val bookId = repo.createBook("书")
        // The tags given to updateBookInfo are replaced by updateBookTags, so the later value is
        // checked.
        repo.updateBookInfo(bookId, "新书", "奇幻")
        repo.updateBookTags(bookId, "科幻")
        assertEquals("新书" to "科幻", repo.book(bookId)!!.let { it.title to it.tags })
        val image = File(context.cacheDir, "c.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        repo.updateCover(bookId, Uri.fromFile(image))
        val first = repo.book(bookId)!!.coverPath!!
        // Setting a cover again gives a new path and deletes the earlier file.
        repo.updateCover(bookId, Uri.fromFile(image))
        val second = repo.book(bookId)!!.coverPath!!
        assertTrue(File(second).exists())
        assertFalse("old cover removed", File(first).exists())
        repo.clearCover(bookId)
        assertNull(repo.book(bookId)!!.coverPath)
        // clearCover removes both the stored path and the file on disk.
        assertFalse(File(second).exists())
    }

    @Test fun deleteBookKeepsItsStatsUntilCleared() = runBlocking {
        val bookId = repo.createBook("旧书")
        val chapter = repo.createChapter(bookId, "章")
        repo.saveChapter(chapter.id, "a b c", 3)
        // Deleting a book removes it and its chapters but keeps its word statistics in a
        // deleted-book row.
        repo.deleteBook(bookId)
        assertNull(repo.book(bookId))
        assertNull(repo.chapter(chapter.id))
        val row = repo.observeDeletedBooks().first().single()
        assertEquals(bookId to "旧书", row.bookId to row.title)
        assertNotNull(row.deletedAt)
        assertEquals(3L, row.netWords)
        // In the daily list, the deleted book's title is marked as deleted.
        assertEquals("旧书（已删除）", repo.observeBookWordsForDay(today).first().single().title)
        // Restoring the book under its id, or clearing its stats, keeps the deletion record.
        repo.importBooks(listOf(ImportBookDraft(title = "旧书", id = bookId, updatedAt = 1L)))
        assertEquals(1, deletionRecords())
        repo.deleteBook(bookId)
        repo.clearDeletedBookStats(listOf(bookId))
        assertEquals(0, repo.observeDeletedBooks().first().size)
        assertEquals(0L, net(0))
        // Clearing empties both the deleted list and today's net, yet the single deletion record
        // remains.
        assertEquals(1, deletionRecords())
    }

    /**
     * Counts rows in deleted_books with raw SQL, outside the repository.
     */
    private fun deletionRecords() =
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM deleted_books").use { it.moveToFirst(); it.getInt(0) }

    @Test fun wordCountBackfillRecountsOnce() = runBlocking {
        val prefs = context.getSharedPreferences("word_count_backfill", Context.MODE_PRIVATE)
        // WriterApp runs the backfill at start on a background thread: let that run end first.
        repeat(500) { if (prefs.getInt("version", 0) == 0) Thread.sleep(10) }
        // Clearing the preferences makes the backfill treat this as a first run.
        prefs.edit().clear().commit()
        val app = AppContainer(context).repository
        val bookId = app.createBook("书")
        val chapter = app.createChapter(bookId, "章")
        // The wrong count 99 lets the recount to 2 show.
        app.saveChapter(chapter.id, "one two", 99)
        assertTrue(WordCountBackfill.runIfNeeded(context, app))
        assertEquals(2L, app.chapter(chapter.id)!!.wordCount)
        app.saveChapter(chapter.id, "one two", 99)
        // A second call does not run again and leaves the new wrong count in place.
        assertFalse(WordCountBackfill.runIfNeeded(context, app))
        assertEquals(99L, app.chapter(chapter.id)!!.wordCount)
    }

    @Test fun moveTextMovesSelectionAndLogsWords() = runBlocking {
        val bookId = repo.createBook("书")
        val from = repo.createChapter(bookId, "甲")
        val to = repo.createChapter(bookId, "乙")
        repo.saveChapter(from.id, "keep move me", 3)
        repo.saveChapter(to.id, "old", 1)
        // Offsets 5 to 12 select "move me"; the return value 2 is the words moved.
        assertEquals(2L, repo.moveText(from.id, 5, 12, to.id))
        assertEquals("keep ", repo.content(from.id))
        // Moved text is appended after a blank line.
        assertEquals("old\n\nmove me", repo.content(to.id))
        assertEquals(listOf(1L, 3L), listOf(repo.chapter(from.id)!!.wordCount, repo.chapter(to.id)!!.wordCount))
        // The saves add 3 + 1, and the move takes 2 from one chapter and adds 2 to the other,
        // leaving 4.
        assertEquals(4L, net(0))
        // Same chapter as source and target: nothing moves, so the text is not duplicated.
        assertEquals(0L, repo.moveText(to.id, 0, 3, to.id))
        assertEquals("old\n\nmove me", repo.content(to.id))
    }

    @Test fun importKeepsFreeIdsAndCopiesTakenOnes() = runBlocking {
        val draft = ImportBookDraft(
            title = "备份书", id = "b1",
            chapters = listOf(ImportChapterDraft("一", "甲乙", id = "c1")),
        )
        val first = repo.importBooks(listOf(draft))
        assertEquals(listOf("b1") to 0, first.bookIds to first.copiedCount)
        // A draft that brings its own id gets no default related items.
        assertEquals(emptyList<String>(), titles("b1", 1))
        val second = repo.importBooks(listOf(draft))
        // Importing the same id again makes a copy with a suffixed title and new book and chapter
        // ids.
        assertEquals(listOf("备份书（副本）") to 1, second.titles to second.copiedCount)
        val copyId = second.bookIds.single()
        assertTrue(copyId != "b1" && repo.firstChapter(copyId)!!.id != "c1")
        // The imported chapter has a count of 2 although the draft supplies none.
        assertEquals(2L, repo.firstChapter(copyId)!!.wordCount)
        // A draft without an id gets the default related items.
        val fresh = repo.importBooks(listOf(ImportBookDraft(title = " "))).bookIds.single()
        // A blank title falls back to the default name, and a draft without id or chapters gets a
        // first chapter.
        assertEquals("未命名作品", repo.book(fresh)!!.title)
        assertEquals(WriterRepository.DEFAULT_RELATED_TITLES, titles(fresh, 1))
        assertEquals(listOf("第1章"), titles(fresh, 0))
    }

    @Test fun appendSendsRelatedToKindOneOnlyWhenAppendingChapters() = runBlocking {
        val bookId = repo.createBook("书")
        val chapter = ImportChapterDraft("新章", "正文")
        val note = ImportChapterDraft("新设定", "设定")
        val drafts = flowOf(AppendChapterDraft(chapter, false), AppendChapterDraft(note, true))
        // Appending to kind 0 puts the draft flagged true into kind 1, and both count.
        assertEquals(2, repo.appendToBook(bookId, 0, drafts))
        assertEquals(listOf("新章"), titles(bookId, 0))
        assertEquals(WriterRepository.DEFAULT_RELATED_TITLES + "新设定", titles(bookId, 1))
        // Appending to kind 1 counts 1, and kind 1 gains only the chapter's title.
        assertEquals(1, repo.appendToBook(bookId, 1, flowOf(AppendChapterDraft(chapter, false), AppendChapterDraft(note, true))))
        assertEquals(WriterRepository.DEFAULT_RELATED_TITLES + listOf("新设定", "新章"), titles(bookId, 1))
        // The list form renames a title already taken in the target kind.
        assertEquals(1, repo.appendToBook(bookId, listOf(chapter), kind = 0))
        // The repeated title gets a " (2)" suffix.
        assertEquals(listOf("新章", "新章 (2)"), titles(bookId, 0))
    }
}
