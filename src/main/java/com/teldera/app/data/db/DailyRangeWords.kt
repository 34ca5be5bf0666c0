package com.teldera.app.data.db

/** 区间历史：单日的章节净增、相关资料净增。 */
data class DailyRangeWords(
    val date: String,
    val chapterNet: Long,
    val relatedNet: Long,
)
