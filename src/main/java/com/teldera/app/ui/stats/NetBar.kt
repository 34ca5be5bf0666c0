package com.teldera.app.ui.stats

/** One labelled bar: chapter net and related net. */
data class NetBar(
    val label: String,
    val chapterNet: Long,
    val relatedNet: Long,
)
