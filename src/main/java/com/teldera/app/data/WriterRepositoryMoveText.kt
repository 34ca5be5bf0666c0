package com.teldera.app.data

import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.Hashes
import com.teldera.app.util.WordCount
import java.time.LocalDate

/**
 * Move selected prose from one chapter/story into another. The source is edited and saved immediately.
 *
 * Returns the word count of the moved text; it is zero for inputs rejected without mutating either document.
 */
suspend fun WriterRepository.moveText(
    fromChapterId: String,
    toChapterId: String,
    start: Int,
    end: Int,
): Long {
    if (fromChapterId == toChapterId) return 0L
    val from = chapterDao.findById(fromChapterId) ?: return 0L
    val to = chapterDao.findById(toChapterId) ?: return 0L
    val fromOldText = chapterDao.loadContent(fromChapterId).orEmpty()
    if (start < 0 || end > fromOldText.length) return 0L
    if (start >= end) return 0L
    // Trailing whitespace is dropped from the moved text, yet the whole untrimmed range is still
    // removed from the source below.
    val moved = fromOldText.substring(start, end).trimEnd()
    // A whitespace-only selection is rejected here, so neither chapter is saved.
    if (moved.isEmpty()) return 0L
    val fromText = fromOldText.removeRange(start, end)
    val oldTarget = chapterDao.loadContent(toChapterId).orEmpty()
    // Keep the transferred paragraph from running into an existing paragraph. A target ending in a single newline
    // receives one more; a target without a trailing newline receives a blank line.
    val separator = when {
        oldTarget.isEmpty() || oldTarget.endsWith("\n\n") -> ""
        oldTarget.endsWith("\n") -> "\n"
        else -> "\n\n"
    }
    val targetText = oldTarget + separator + moved
    // Both saves and both book touches share this one timestamp.
    val modifiedAt = System.currentTimeMillis()
    val fromWords = WordCount.count(fromText)
    val targetWords = WordCount.count(targetText)
    chapterDao.saveContent(fromChapterId, fromText, fromWords, modifiedAt, Hashes.sha256(fromText))
    chapterDao.saveContent(toChapterId, targetText, targetWords, modifiedAt, Hashes.sha256(targetText))
    bookDao.touch(from.bookId, modifiedAt)
    // Skipped when both chapters are in the same book, so that book is touched only once.
    if (to.bookId != from.bookId) bookDao.touch(to.bookId, modifiedAt)
    // Statistics follow the actual word-count deltas. Both sides are recorded; each delta is split into its added
    // (positive) and removed (negative) part.
    val date = LocalDate.now().toString()
    // Measured against the stored count loaded before saving; e.g. stored 120, recount 100 gives
    // delta -20, recorded as 0 added and 20 removed.
    val sourceDelta = fromWords - from.wordCount
    if (sourceDelta != 0L) {
        statsDao.addWords(date, from.bookId, from.kind, sourceDelta.coerceAtLeast(0), (-sourceDelta).coerceAtLeast(0))
    }
    val targetDelta = targetWords - to.wordCount
    if (targetDelta != 0L) {
        statsDao.addWords(date, to.bookId, to.kind, targetDelta.coerceAtLeast(0), (-targetDelta).coerceAtLeast(0))
    }
    return WordCount.count(moved)
}
