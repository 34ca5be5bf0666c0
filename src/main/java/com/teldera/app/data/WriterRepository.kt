/*
 * Gives the app's screens and import/backup code one place to read and change books, chapters,
 * related entries, cover files and daily word statistics, on top of several DAOs and a Room
 * database. Multi-step writes run inside database.withTransaction, so a chapter change, its book's
 * touch and its statistics row are stored together or not at all. Any path that changes a
 * chapter's word count also records the difference, split into added and deleted words, under
 * today's date, the book and the chapter's kind. Cover image files live in coverStore, and they
 * are deleted only after the database no longer points to them.
 */
package com.teldera.app.data

import android.net.Uri
import androidx.room.withTransaction
import com.teldera.app.data.db.BookDao
import com.teldera.app.data.db.BookWithStats
import com.teldera.app.data.db.ChapterDao
import com.teldera.app.data.db.ChapterSearchRow
import com.teldera.app.data.db.ChapterWithContent
import com.teldera.app.data.db.DailyKindWords
import com.teldera.app.data.db.DailyRangeWords
import com.teldera.app.data.db.DeletedBookDao
import com.teldera.app.data.db.DeletedBookRow
import com.teldera.app.data.db.TodayBookWords
import com.teldera.app.data.db.WriterDatabase
import com.teldera.app.data.db.WritingStatsDao
import com.teldera.app.data.db.entity.BookEntity
import com.teldera.app.data.db.entity.ChapterContentEntity
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.data.db.entity.DeletedBookEntity
import com.teldera.app.util.Hashes
import com.teldera.app.util.WordCount
import com.teldera.app.util.importer.ImportBookDraft
import com.teldera.app.util.importer.ImportChapterDraft
import com.teldera.app.util.importer.needsPlaceholderChapter
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class WriterRepository(
    private val bookDao: BookDao,
    private val chapterDao: ChapterDao,
    private val statsDao: WritingStatsDao,
    private val deletedBookDao: DeletedBookDao,
    private val coverStore: CoverStore,
    private val database: WriterDatabase
) {
    /**
     * Each observe function forwards a DAO Flow unchanged, so the observer receives whatever the
     * DAO emits.
     */
    fun observeBooks(): Flow<List<BookWithStats>> = bookDao.observeBooksWithStats()

    fun observeDailyWords(date: String): Flow<List<DailyKindWords>> = statsDao.observeDay(date)

    fun observeBookWordsForDay(date: String): Flow<List<TodayBookWords>> = statsDao.observeBookDay(date)

    fun observeDailyRange(startDate: String, endDate: String): Flow<List<DailyRangeWords>> =
        statsDao.observeRange(startDate, endDate)

    /**
     * Without a kind, only regular chapters are listed; related entries need KIND_RELATED.
     */
    fun observeChapters(bookId: String, kind: Int = ChapterEntity.KIND_CHAPTER): Flow<List<ChapterEntity>> =
        chapterDao.observeChapters(bookId, kind)

    suspend fun book(bookId: String): BookEntity? = bookDao.findById(bookId)

    /**
     * The rows of each book are read before its transaction opens, so an edit made in between
     * could leave a row's content newer than what was counted.
     */
    suspend fun recalculateWordCounts() {
        bookDao.allBooks().forEach { book ->
            val chapters = chapterDao.wordCountBackfillRows(book.id)
            database.withTransaction {
                chapters.forEach { row ->
                    val count = WordCount.count(row.content.orEmpty())
                    if (count != row.wordCount) {
                        // This runs only when the recount differs from the stored value, and it
                        // passes the hash that was read with the content to the conditional
                        // update. No statistics are written, because this corrects a stored count
                        // and records no writing.
                        chapterDao.updateWordCountIfUnchanged(row.id, count, row.contentHash)
                    }
                }
            }
        }
    }

    fun observeBook(bookId: String): Flow<BookEntity?> = bookDao.observeBook(bookId)

    suspend fun firstChapter(bookId: String, kind: Int = ChapterEntity.KIND_CHAPTER): ChapterEntity? =
        chapterDao.firstChapter(bookId, kind)

    suspend fun chapter(chapterId: String): ChapterEntity? = chapterDao.findById(chapterId)

    /**
     * A chapter with no content row reads as an empty string, never null.
     */
    suspend fun content(chapterId: String): String = chapterDao.loadContent(chapterId).orEmpty()

    // 创建作品时同时建好默认的相关分类。
    suspend fun createBook(title: String): String =
        insertBook(title).bookId

    suspend fun createBookWithInspiration(title: String): QuickCreateResult =
        insertBook(title)

    /**
     * The book row and its default related entries go into one transaction, so a book is never
     * left without them.
     */
    private suspend fun insertBook(title: String): QuickCreateResult = database.withTransaction {
        val now = System.currentTimeMillis()
        val book = BookEntity(
            id = UUID.randomUUID().toString(),
            title = title,
            updatedAt = now,
            createdAt = now
        )
        bookDao.insert(book)
        // Each createChapter call reads maxSortOrder again, so the five entries get increasing
        // sort orders in list order.
        val chapters = DEFAULT_RELATED_TITLES.map { chapterTitle ->
            createChapter(book.id, chapterTitle, kind = ChapterEntity.KIND_RELATED)
        }
        // INSPIRATION_TITLE appears in DEFAULT_RELATED_TITLES, so the firstOrNull lookup finds it,
        // and the first() fallback applies only if that list changes.
        val inspiration = chapters.firstOrNull { it.title == INSPIRATION_TITLE } ?: chapters.first()
        QuickCreateResult(bookId = book.id, chapterId = inspiration.id)
    }

    /**
     * createChapter opens no transaction of its own. Inside insertBook its three writes join the
     * caller's transaction, and a direct caller gets three separate writes.
     */
    suspend fun createChapter(
        bookId: String,
        title: String,
        kind: Int = ChapterEntity.KIND_CHAPTER
    ): ChapterEntity {
        val now = System.currentTimeMillis()
        val chapter = ChapterEntity(
            id = UUID.randomUUID().toString(),
            bookId = bookId,
            title = title,
            sortOrder = chapterDao.maxSortOrder(bookId, kind) + 1,
            wordCount = 0,
            kind = kind,
            contentHash = Hashes.sha256(""),
            updatedAt = now,
            createdAt = now
        )
        chapterDao.insertChapter(chapter)
        chapterDao.upsertContent(ChapterContentEntity(chapter.id, ""))
        bookDao.touch(bookId, now)
        return chapter
    }

    /**
     * The wordCount comes from the caller and is stored as given, not recounted from text. The
     * hash is computed before the transaction so that hashing stays out of it.
     */
    suspend fun saveChapter(chapterId: String, text: String, wordCount: Long) {
        val now = System.currentTimeMillis()
        val hash = Hashes.sha256(text)
        database.withTransaction {
            // The old row is read before saveContent so that its previous wordCount is still
            // available for the delta.
            val chapter = chapterDao.findById(chapterId)
            // The content is saved even when no chapter row is found. In that case no book is
            // touched and no statistics are recorded.
            chapterDao.saveContent(chapterId, text, wordCount, now, hash)
            if (chapter != null) {
                bookDao.touch(chapter.bookId, now)
                val deltaWords = wordCount - chapter.wordCount
                if (deltaWords != 0L) {
                    val date = LocalDate.now().toString()
                    // The delta is split into its two parts. For example, going from 120 to 100
                    // words gives a delta of -20, recorded as added 0 and deleted 20, and going
                    // from 100 to 130 is recorded as added 30 and deleted 0.
                    statsDao.addWords(
                        date = date,
                        bookId = chapter.bookId,
                        kind = chapter.kind,
                        added = deltaWords.coerceAtLeast(0L),
                        deleted = (-deltaWords).coerceAtLeast(0L)
                    )
                }
            }
        }
    }

    suspend fun updateCover(bookId: String, uri: Uri) {
        // If the import yields no path, the method returns before any database change, and the
        // current cover stays.
        val savedPath = coverStore.import(uri) ?: return
        val oldPath = bookDao.findById(bookId)?.coverPath
        bookDao.updateCover(bookId, savedPath, System.currentTimeMillis())
        // The old file is removed only after the row points to the new path, and not when the
        // import reused the same path.
        if (oldPath != null && oldPath != savedPath) {
            coverStore.delete(oldPath)
        }
    }

    suspend fun clearCover(bookId: String) {
        // A missing book makes this a no-op. Otherwise the row is cleared first and the file is
        // deleted afterwards, and delete receives the old path even when it is null.
        val book = bookDao.findById(bookId) ?: return
        bookDao.updateCover(bookId, null, System.currentTimeMillis())
        coverStore.delete(book.coverPath)
    }

    suspend fun cleanupCoverFiles() {
        // Every path still referenced by a book is passed, so coverStore can remove the other
        // files.
        coverStore.deleteUnreferenced(bookDao.coverPaths())
    }

    /**
     * Move selected prose from one chapter/story into another. The source is edited and saved immediately.
     *
     * Returns the word count of the moved text; it is zero for inputs rejected without mutating either document.
     */
    suspend fun moveText(
        fromChapterId: String,
        start: Int,
        end: Int,
        toChapterId: String
    ): Long = database.withTransaction {
        // Moving text into its own chapter is rejected before anything is read.
        if (fromChapterId == toChapterId) return@withTransaction 0L
        val from = chapterDao.findById(fromChapterId) ?: return@withTransaction 0L
        val to = chapterDao.findById(toChapterId) ?: return@withTransaction 0L
        val fromOldText = chapterDao.loadContent(fromChapterId).orEmpty()
        // The start and end values are treated as a half-open character range over the stored
        // source text. Out-of-range or empty ranges return 0 and leave both chapters untouched.
        if (start < 0 || end > fromOldText.length) return@withTransaction 0L
        if (start >= end) return@withTransaction 0L
        // Trailing whitespace is trimmed from the moved text only. The full range is still removed
        // from the source, so that whitespace is dropped rather than moved. A selection made only
        // of whitespace returns 0.
        val moved = fromOldText.substring(start, end).trimEnd()
        if (moved.isEmpty()) return@withTransaction 0L
        val fromText = fromOldText.removeRange(start, end)
        val oldTarget = chapterDao.loadContent(toChapterId).orEmpty()
        // Keep the transferred paragraph from running into an existing paragraph. A target ending in a single newline
        // receives one more; a target without a trailing newline receives a blank line.
        val separator = when {
            oldTarget.isEmpty() || oldTarget.endsWith("\n\n") -> ""
            // For example, a target "x\n" becomes "x\n\n" plus the moved text, and a target "x"
            // gets "\n\n" before it.
            oldTarget.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        val targetText = oldTarget + separator + moved
        val modifiedAt = System.currentTimeMillis()
        // Both word counts are recounted from the new texts, not adjusted by the size of the moved
        // text.
        val fromWords = WordCount.count(fromText)
        val targetWords = WordCount.count(targetText)
        chapterDao.saveContent(fromChapterId, fromText, fromWords, modifiedAt, Hashes.sha256(fromText))
        chapterDao.saveContent(toChapterId, targetText, targetWords, modifiedAt, Hashes.sha256(targetText))
        bookDao.touch(from.bookId, modifiedAt)
        // When both chapters belong to the same book, that book is touched once. A cross-book move
        // touches both books.
        if (to.bookId != from.bookId) bookDao.touch(to.bookId, modifiedAt)
        // Statistics follow the actual word-count deltas. Both sides are recorded; each delta is split into its added
        // (positive) and removed (negative) part.
        val date = LocalDate.now().toString()
        // The deltas are taken against the stored wordCount values read at the start. If a stored
        // count was stale, the statistics also take in that difference, not just the moved words.
        val sourceDelta = fromWords - from.wordCount
        if (sourceDelta != 0L) {
            statsDao.addWords(date, from.bookId, from.kind, sourceDelta.coerceAtLeast(0), (-sourceDelta).coerceAtLeast(0))
        }
        val targetDelta = targetWords - to.wordCount
        if (targetDelta != 0L) {
            statsDao.addWords(date, to.bookId, to.kind, targetDelta.coerceAtLeast(0), (-targetDelta).coerceAtLeast(0))
        }
        // The return value is the word count of the trimmed moved text, not either delta.
        WordCount.count(moved)
    }

    suspend fun renameChapter(chapterId: String, title: String) {
        chapterDao.rename(
            chapterId = chapterId,
            title = title,
            updatedAt = System.currentTimeMillis()
        )
    }

    suspend fun updateBookTags(bookId: String, tags: String) {
        bookDao.updateTags(
            id = bookId,
            tags = tags,
            now = System.currentTimeMillis()
        )
    }

    suspend fun updateBookInfo(bookId: String, title: String, tags: String) {
        bookDao.updateInfo(
            id = bookId,
            title = title,
            tags = tags,
            now = System.currentTimeMillis()
        )
    }

    suspend fun searchChapters(bookId: String, query: String): List<ChapterSearchRow> =
        chapterDao.search(bookId, query)

    suspend fun allContent(bookId: String): List<ChapterSearchRow> =
        chapterDao.allContent(bookId)

    suspend fun deleteChapter(chapterId: String) {
        database.withTransaction {
            // A missing chapter skips both the delete and the statistics.
            val chapter = chapterDao.findById(chapterId) ?: return@withTransaction
            chapterDao.delete(chapterId)
            // All of the chapter's words are recorded as deleted under its own kind today. An
            // empty chapter adds no statistics row.
            if (chapter.wordCount > 0) {
                statsDao.addWords(
                    date = LocalDate.now().toString(),
                    bookId = chapter.bookId,
                    kind = chapter.kind,
                    added = 0,
                    deleted = chapter.wordCount
                )
            }
        }
    }

    suspend fun deleteBook(bookId: String) {
        // The book is read before the transaction so its title and cover path are still available
        // after the row is gone.
        val book = bookDao.findById(bookId)
        val now = System.currentTimeMillis()
        database.withTransaction {
            // Returning here skips only the transaction body. The cover deletion after it still
            // runs, and it is passed a null path.
            book ?: return@withTransaction
            // Keep a record of the deleted book only when it still has stats
            if (deletedBookDao.hasStats(bookId)) {
                // 先留下删除记录，再删除作品本身。
                deletedBookDao.insert(
                    DeletedBookEntity(
                        bookId,
                        book.title,
                        now,
                    ),
                )
            }
            bookDao.delete(bookId)
        }
        // The cover file is deleted only after the transaction, so a failed delete of the row
        // leaves the file in place.
        coverStore.delete(book?.coverPath)
    }

    fun observeDeletedBooks(): Flow<List<DeletedBookRow>> = deletedBookDao.observeDeletedBooks()

    suspend fun clearDeletedBookStats(bookIds: Collection<String>) {
        // An empty collection returns without calling the DAO.
        if (bookIds.isEmpty()) return
        deletedBookDao.clearStats(bookIds.toList())
    }

    suspend fun reorderChapters(orderedIds: List<String>) {
        chapterDao.reorder(orderedIds)
    }

    suspend fun setChapterPinned(chapterId: String, pinned: Boolean) {
        chapterDao.setPinned(chapterId, pinned)
    }

    suspend fun moveItemToKind(chapterId: String, targetKind: Int) {
        database.withTransaction {
            val chapter = chapterDao.findById(chapterId) ?: return@withTransaction
            // Moving into the current kind changes nothing, not even the sort order.
            if (chapter.kind == targetKind) return@withTransaction
            // The item is placed after every existing item of the target kind.
            val order = chapterDao.maxSortOrder(chapter.bookId, targetKind) + 1
            chapterDao.moveToKind(chapterId, targetKind, order, System.currentTimeMillis())
            if (chapter.wordCount > 0) {
                // 移动不是删除：从原分类扣除字数，再加到目标分类。
                val today = LocalDate.now().toString()
                // For example, a 500-word item that moves from chapters to related entries records
                // 500 deleted under the old kind and 500 added under the new one, so the book's
                // daily net change is zero.
                statsDao.addWords(
                    date = today,
                    bookId = chapter.bookId,
                    kind = chapter.kind,
                    added = 0,
                    deleted = chapter.wordCount
                )
                statsDao.addWords(
                    date = today,
                    bookId = chapter.bookId,
                    kind = targetKind,
                    added = chapter.wordCount,
                    deleted = 0
                )
            }
        }
    }

    /**
     * The list is turned into a Flow so both overloads share one import path.
     */
    suspend fun importBooks(books: List<ImportBookDraft>): ImportResult =
        importBooks(books.asFlow())

    suspend fun importBooks(books: Flow<ImportBookDraft>): ImportResult =
        database.withTransaction {
            val importedBookIds = mutableListOf<String>()
            val importedTitles = mutableListOf<String>()
            var copiedCount = 0

            books.collect { draft ->
                val imported = importOneBook(draft)
                importedBookIds += imported.id
                importedTitles += imported.title
                if (imported.copied) copiedCount++
            }

            ImportResult(importedBookIds, importedTitles, copiedCount)
        }

    private data class ImportedBook(val id: String, val title: String, val copied: Boolean)

    /**
     * There are three cases. A draft with no id gets a new UUID. A draft whose id is free keeps
     * that id. A draft whose id is already taken gets a new UUID and a copy-suffixed title, and it
     * is counted as copied.
     */
    private suspend fun importOneBook(book: ImportBookDraft): ImportedBook {
        val requestedId = book.id
        val idAlreadyExists = requestedId != null && bookDao.findById(requestedId) != null
        val keepId = requestedId != null && !idAlreadyExists
        val shouldCopy = requestedId != null && idAlreadyExists
        val bookId = if (keepId && requestedId != null) {
            requestedId
        } else {
            UUID.randomUUID().toString()
        }
        /**
         * The copy suffix is added before the blank check, so a copy of a blank title becomes the
         * suffix alone, not the untitled fallback.
         */
        val title = if (shouldCopy) "${book.title}（副本）" else book.title
        val now = System.currentTimeMillis()
        val updatedAt = book.updatedAt ?: now
        val createdAt = book.createdAt ?: now
        val safeTitle = title.trim().ifBlank { "未命名作品" }
        bookDao.insert(
            BookEntity(
                id = bookId,
                title = safeTitle,
                tags = book.tags,
                coverPath = null,
                updatedAt = updatedAt,
                createdAt = createdAt
            )
        )
        /**
         * Only a book that keeps its original id can match an earlier deletion record, so the
         * cleanup is skipped for books with a new UUID.
         */
        if (keepId) {
            // 沿用原 id 时，清掉该 id 残留的删除记录（只删 deletedAt 为 0 或等于该书 updatedAt 的）。
            deletedBookDao.deleteRecord(bookId)
        }
        if (book.chapters.isNotEmpty()) {
            // When a draft has no sortOrder, the list position is used, so chapter ids and orders
            // come from the draft as given.
            book.chapters.forEachIndexed { index, chapter ->
                insertImportedChapter(
                    bookId = bookId,
                    chapter = chapter,
                    sortOrder = chapter.sortOrder ?: index,
                    kind = ChapterEntity.KIND_CHAPTER,
                    now = now,
                    keepId = keepId
                )
            }
        } else if (book.needsPlaceholderChapter()) {
            // The placeholder always gets a fresh id, because the draft chapter it is built from
            // has none.
            insertImportedChapter(
                bookId = bookId,
                chapter = ImportChapterDraft(title = "第1章", content = ""),
                sortOrder = 0,
                kind = ChapterEntity.KIND_CHAPTER,
                now = now,
                keepId = false
            )
        }
        /**
         * Default related entries are created only for drafts without an id. A draft with an id
         * and no related list imports no related entries at all.
         */
        val related = if (book.related.isNotEmpty() || book.id != null) {
            book.related
        } else {
            DEFAULT_RELATED_TITLES.map { ImportChapterDraft(title = it, content = "") }
        }
        related.forEachIndexed { index, chapter ->
            insertImportedChapter(
                bookId = bookId,
                chapter = chapter,
                sortOrder = chapter.sortOrder ?: index,
                kind = ChapterEntity.KIND_RELATED,
                now = now,
                keepId = keepId
            )
        }
        return ImportedBook(id = bookId, title = safeTitle, copied = shouldCopy)
    }

    suspend fun appendToBook(
        bookId: String,
        chapters: List<ImportChapterDraft>,
        related: List<ImportChapterDraft> = emptyList(),
        kind: Int
    ): Int {
        // Empty input returns 0 before a transaction is opened or the book is touched.
        if (chapters.isEmpty() && related.isEmpty()) return 0
        return database.withTransaction {
            val now = System.currentTimeMillis()
            // The drafts are filtered and ordered against the titles that already exist in this
            // kind. The result, not the input list, decides what is inserted and counted.
            val ordered = AiChapterSanitizer.prepareAppend(
                drafts = chapters,
                existingTitles = chapterDao.titlesForKind(bookId, kind)
            )
            if (ordered.isNotEmpty()) {
                // New items continue after the largest existing sort order, so appended chapters
                // follow the current ones.
                var order = chapterDao.maxSortOrder(bookId, kind) + 1
                ordered.forEach { draft ->
                    insertImportedChapter(bookId, draft, order++, kind, now, false)
                }
            }
            // 关联内容仅在正文内追加时处理
            if (kind == ChapterEntity.KIND_CHAPTER && related.isNotEmpty()) {
                var order = chapterDao.maxSortOrder(bookId, ChapterEntity.KIND_RELATED) + 1
                related.forEach { draft ->
                    insertImportedChapter(bookId, draft, order++, ChapterEntity.KIND_RELATED, now, false)
                }
            }
            bookDao.touch(bookId, now)
            // Related drafts are counted only when kind is KIND_CHAPTER, which matches the only
            // case in which they are inserted.
            ordered.size + if (kind == ChapterEntity.KIND_CHAPTER) related.size else 0
        }
    }

    /**
     * AI 续写的流式入库：每收到一章就立刻落库，整段包在一个事务里，
     * 章节与更新时间一次性提交。返回实际入库章节数。
     */
    suspend fun appendToBook(
        bookId: String,
        kind: Int,
        drafts: Flow<AppendChapterDraft>
    ): Int = database.withTransaction {
        // All drafts share one timestamp, which is also used for the final touch of the book.
        val now = System.currentTimeMillis()
        // 本分类与相关分类各自接在已有序号之后。
        var nextOrder = chapterDao.maxSortOrder(bookId, kind) + 1
        var nextRelatedOrder = chapterDao.maxSortOrder(bookId, ChapterEntity.KIND_RELATED) + 1
        var seen = 0

        drafts.collect { draft ->
            if (draft.related) {
                // 关联内容仅在正文内追加时处理
                if (kind == ChapterEntity.KIND_CHAPTER) {
                    // Related drafts are skipped, and not counted, when the append goes into any
                    // kind other than regular chapters.
                    insertImportedChapter(
                        bookId = bookId,
                        chapter = draft.chapter,
                        sortOrder = nextRelatedOrder++,
                        kind = ChapterEntity.KIND_RELATED,
                        now = now,
                        keepId = false
                    )
                    seen += 1
                }
            } else {
                insertImportedChapter(
                    bookId = bookId,
                    chapter = draft.chapter,
                    sortOrder = nextOrder++,
                    kind = kind,
                    now = now,
                    keepId = false
                )
                seen += 1
            }
        }

        // The book is touched once, after the Flow completes. If collection fails, the transaction
        // rolls back every draft inserted so far.
        bookDao.touch(bookId, now)
        // The result counts the drafts inserted, across both kinds.
        seen
    }

    /**
     * The backup accessors forward DAO reads unchanged. Their order and content are whatever the
     * DAO returns.
     */
    suspend fun booksForBackup(): List<BookEntity> = bookDao.allBooks()

    suspend fun chaptersForBackup(bookId: String): List<ChapterWithContent> =
        chapterDao.chaptersWithContent(bookId)

    suspend fun chaptersMetaForBackup(bookId: String): List<ChapterEntity> =
        chapterDao.chaptersMeta(bookId)

    /**
     * Only the stored hash changes, while content and word count stay as they are.
     */
    suspend fun updateChapterHash(chapterId: String, hash: String) {
        chapterDao.updateContentHash(chapterId, hash)
    }

    /**
     * The word count and hash are computed from the draft's content, so the counts stored in
     * import drafts are not used. Missing timestamps fall back to the caller's now.
     */
    private suspend fun insertImportedChapter(
        bookId: String,
        chapter: ImportChapterDraft,
        sortOrder: Int,
        kind: Int,
        now: Long,
        keepId: Boolean
    ) {
        // A draft id is reused only when keepId is true and the draft has one. In every other case
        // a new UUID is assigned.
        val chapterId = (if (keepId) chapter.id else null) ?: UUID.randomUUID().toString()
        val content = chapter.content
        // The fallback title depends on the kind: related entries and chapters each get their own
        // untitled label.
        val fallbackTitle = if (kind == ChapterEntity.KIND_RELATED) "未命名相关" else "未命名章节"
        val safeTitle = chapter.title.trim().ifBlank { fallbackTitle }
        val chapterEntity = ChapterEntity(
            id = chapterId,
            bookId = bookId,
            title = safeTitle,
            sortOrder = sortOrder,
            wordCount = WordCount.count(content),
            pinned = chapter.pinned,
            kind = kind,
            contentHash = Hashes.sha256(content),
            updatedAt = chapter.updatedAt ?: now,
            createdAt = chapter.createdAt ?: now
        )
        chapterDao.insertChapter(chapterEntity)
        // The chapter row and its content row are both written, so loadContent finds a row for
        // every imported chapter.
        chapterDao.upsertContent(ChapterContentEntity(chapterId, content))
    }

    companion object {
        const val INSPIRATION_TITLE = "灵感"

        /**
         * These titles, in this order, are created for new books and for imported books that have
         * no id, and the first of them gets the lowest sort order.
         */
        val DEFAULT_RELATED_TITLES = listOf("本书设定", "大纲", "人物设定", INSPIRATION_TITLE, "临时")
    }
}
