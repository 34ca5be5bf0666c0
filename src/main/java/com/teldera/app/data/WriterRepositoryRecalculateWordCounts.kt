package com.teldera.app.data

import com.teldera.app.data.db.WordCountBackfillRow
import com.teldera.app.util.WordCount

/**
 * Recompute each row's word count, writing it only if the row's content hash is still unchanged.
 */
suspend fun WriterRepository.recalculateWordCounts(rows: List<WordCountBackfillRow>) {
    rows.forEach { row ->
        val content = row.content.orEmpty()
        // Passing the hash read with the row leaves rows edited since then untouched.
        chapterDao.updateWordCountIfUnchanged(row.id, WordCount.count(content), row.contentHash)
    }
}
