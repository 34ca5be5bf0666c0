package com.teldera.app.ui.common

/**
 * Defaults describe the state before loading: zero counts, loading true.
 */
data class StatsOverview(
    val bookCount: Int = 0,
    val chapterWords: Long = 0,
    val totalWords: Long = 0,
    val loading: Boolean = true
)
