package com.teldera.app.data.db

/** Projection row used by the word-count backfill. */
data class WordCountBackfillRow(
    val id: String,
    val contentHash: String,
    val wordCount: Long,
    val content: String?,
)
