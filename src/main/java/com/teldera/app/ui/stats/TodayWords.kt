package com.teldera.app.ui.stats

/** 今日净增词数 */
data class TodayWords(
    val total: Long = 0,
    val chapter: Long = 0,
    val related: Long = 0,
    val loading: Boolean = true,
)
