/*
 * Declares the Room queries for chapters and for their separately stored contents; Room generates
 * the implementation. The two @Transaction methods run their default bodies inside one
 * transaction. Listing queries read `chapters` alone. The search, full-content and backfill
 * queries LEFT JOIN `chapter_contents`, so a chapter without a content row comes back with null
 * content. Sort order is kept per book and kind and starts at 0.
 */
package com.teldera.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.teldera.app.data.db.entity.ChapterContentEntity
import com.teldera.app.data.db.entity.ChapterEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChapterDao {

    /**
     * Rows with equal sortOrder fall back to createdAt, so ties keep their creation order.
     */
    @Query("SELECT * FROM chapters WHERE bookId = :bookId AND kind = :kind ORDER BY sortOrder, createdAt")
    fun observeChapters(bookId: String, kind: Int): Flow<List<ChapterEntity>>

    @Query("SELECT * FROM chapters WHERE bookId = :bookId AND kind = :kind ORDER BY sortOrder, createdAt LIMIT 1")
    suspend fun firstChapter(bookId: String, kind: Int): ChapterEntity?

    @Query("SELECT * FROM chapters WHERE id = :id")
    suspend fun findById(id: String): ChapterEntity?

    @Query("SELECT content FROM chapter_contents WHERE chapterId = :chapterId")
    suspend fun loadContent(chapterId: String): String?

    /** -1 when the kind has no entries yet, so the first one gets sort order 0. */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM chapters WHERE bookId = :bookId AND kind = :kind")
    suspend fun maxSortOrder(bookId: String, kind: Int): Int

    /** ABORT, not REPLACE: a replace would delete the row and cascade to its content. */
    @Insert
    suspend fun insertChapter(chapter: ChapterEntity)

    /**
     * A second save for the same chapterId replaces the earlier content row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertContent(content: ChapterContentEntity)

    @Query("UPDATE chapters SET wordCount = :wordCount, contentHash = :hash, updatedAt = :updatedAt WHERE id = :chapterId")
    suspend fun updateContentInfo(chapterId: String, wordCount: Long, hash: String, updatedAt: Long)

    /** Content, word count, hash and updatedAt are written together. */
    @Transaction
    suspend fun saveContent(chapterId: String, content: String, wordCount: Long, updatedAt: Long, hash: String) {
        upsertContent(ChapterContentEntity(chapterId, content))
        // Runs after the content write and in the same transaction, so if either step fails,
        // neither change is kept.
        updateContentInfo(chapterId, wordCount, hash, updatedAt)
    }

    @Query("UPDATE chapters SET title = :title, updatedAt = :updatedAt WHERE id = :chapterId")
    suspend fun rename(chapterId: String, title: String, updatedAt: Long)

    /** Title or body contains [query] literally: `%` and `_` in it are escaped. */
    @Query(
        """
        SELECT c.id, c.title, c.wordCount, c.kind, cc.content FROM chapters c
        LEFT JOIN chapter_contents cc ON cc.chapterId = c.id
        WHERE c.bookId = :bookId
          AND (c.title LIKE '%' || REPLACE(REPLACE(REPLACE(:query, '\', '\\'), '%', '\%'), '_', '\_') || '%' ESCAPE '\'
            OR cc.content LIKE '%' || REPLACE(REPLACE(REPLACE(:query, '\', '\\'), '%', '\%'), '_', '\_') || '%' ESCAPE '\')
        ORDER BY c.kind, c.sortOrder
        """
    )
    /**
     * Example: the query "5%" becomes "5\%", so it matches text containing "5%" but not "50".
     * Backslashes are doubled first, so the escapes added afterwards are not escaped again.
     */
    suspend fun search(bookId: String, query: String): List<ChapterSearchRow>

    /**
     * Returns the same columns as search but without a text filter: every chapter of the book,
     * ordered by kind and then sortOrder.
     */
    @Query(
        "SELECT c.id, c.title, c.wordCount, c.kind, cc.content FROM chapters c " +
            "LEFT JOIN chapter_contents cc ON cc.chapterId = c.id WHERE c.bookId = :bookId ORDER BY c.kind, c.sortOrder"
    )
    suspend fun allContent(bookId: String): List<ChapterSearchRow>

    /** The content row goes by cascade. */
    @Query("DELETE FROM chapters WHERE id = :chapterId")
    suspend fun delete(chapterId: String)

    @Query("UPDATE chapters SET sortOrder = :sortOrder WHERE id = :id")
    suspend fun updateSortOrder(id: String, sortOrder: Int)

    /** Each id takes its list index as sort order. */
    @Transaction
    suspend fun reorder(orderedIds: List<String>) {
        // Ids missing from the list keep their old sortOrder. For ["b", "a"], b gets 0 and a gets
        // 1.
        orderedIds.forEachIndexed { index, id -> updateSortOrder(id, index) }
    }

    @Query("UPDATE chapters SET pinned = :pinned WHERE id = :chapterId")
    suspend fun setPinned(chapterId: String, pinned: Boolean)

    /**
     * Kind, sortOrder and updatedAt change in one statement, so the chapter never appears in its
     * new kind with its old position.
     */
    @Query("UPDATE chapters SET kind = :kind, sortOrder = :sortOrder, updatedAt = :updatedAt WHERE id = :chapterId")
    suspend fun moveToKind(chapterId: String, kind: Int, sortOrder: Int, updatedAt: Long)

    /**
     * Leaves out contentHash but adds the content, for callers that need every chapter together
     * with its body.
     */
    @Query(
        "SELECT c.id, c.bookId, c.title, c.sortOrder, c.wordCount, c.pinned, c.kind, c.createdAt, c.updatedAt, " +
            "cc.content FROM chapters c LEFT JOIN chapter_contents cc ON cc.chapterId = c.id " +
            "WHERE c.bookId = :bookId ORDER BY c.kind, c.sortOrder"
    )
    suspend fun chaptersWithContent(bookId: String): List<ChapterWithContent>

    @Query("SELECT title FROM chapters WHERE bookId = :bookId AND kind = :kind ORDER BY sortOrder")
    suspend fun titlesForKind(bookId: String, kind: Int): List<String>

    /**
     * Returns metadata only; no content is read.
     */
    @Query("SELECT * FROM chapters WHERE bookId = :bookId ORDER BY kind, sortOrder")
    suspend fun chaptersMeta(bookId: String): List<ChapterEntity>

    @Query("UPDATE chapters SET contentHash = :hash WHERE id = :chapterId")
    suspend fun updateContentHash(chapterId: String, hash: String)

    @Query(
        "SELECT c.id, c.contentHash, c.wordCount, cc.content FROM chapters c " +
            "LEFT JOIN chapter_contents cc ON cc.chapterId = c.id WHERE c.bookId = :bookId"
    )
    /**
     * Returns each chapter's stored hash and word count together with its content, across all
     * kinds. A caller can recount the words and write them back through
     * updateWordCountIfUnchanged.
     */
    suspend fun wordCountBackfillRows(bookId: String): List<WordCountBackfillRow>

    /** A row whose content changed since it was read (another hash) is left alone. */
    @Query("UPDATE chapters SET wordCount = :wordCount WHERE id = :id AND contentHash = :contentHash")
    suspend fun updateWordCountIfUnchanged(id: String, wordCount: Long, contentHash: String)
}
