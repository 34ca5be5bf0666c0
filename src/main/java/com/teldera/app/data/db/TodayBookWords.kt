package com.teldera.app.data.db

/** Today's net word counts for one book. */
data class TodayBookWords(
    val bookId: String,
    val title: String,
    val chapterNet: Long,
    val relatedNet: Long,
)
