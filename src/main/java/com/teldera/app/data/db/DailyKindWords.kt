package com.teldera.app.data.db

/** 单日某个 kind 的净字数。 */
data class DailyKindWords(
    val kind: Int,
    val net: Long,
)
