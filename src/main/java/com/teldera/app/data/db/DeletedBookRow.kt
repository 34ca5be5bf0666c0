package com.teldera.app.data.db

/** A deleted book's identity plus its statistics aggregates. */
data class DeletedBookRow(
    val bookId: String,
    val title: String,
    val deletedAt: Long?,
    val firstDate: String,
    val lastDate: String,
    val netWords: Long,
)
