/*
 * Formats word counts with default-locale digit grouping, and only positive values get an explicit
 * plus, so 1234 becomes +1,234.
 */
package com.teldera.app.ui.stats

/** 今日词数千分位。 */
fun formatDailyWords(words: Long): String = String.format("%,d", words)

/** 正数带 +，0 / 负数不加符号（负数自带 -）。 */
fun formatSignedDailyWords(words: Long): String = when {
    words > 0 -> "+${formatDailyWords(words)}"
    else -> formatDailyWords(words)
}
