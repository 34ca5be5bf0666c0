package com.teldera.app.data

/**
 * 새로 만든 책과 그 첫 챕터의 ID.
 */
data class QuickCreateResult(
    val bookId: String,
    val chapterId: String,
)
