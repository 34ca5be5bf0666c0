/*
 * Maps a day's net word count to a heat level and lays out one month as Monday-first week rows
 * padded with nulls.
 */
package com.teldera.app.ui.stats

import java.time.LocalDate
import java.time.YearMonth

/** 日历热力等级 0~4（无 / 少 / 中 / 多 / 最多）；净增为负时为 -1。 */
const val CALENDAR_LEVEL_NONE = 0
const val CALENDAR_LEVEL_LOW = 1
const val CALENDAR_LEVEL_MEDIUM = 2
const val CALENDAR_LEVEL_HIGH = 3
const val CALENDAR_LEVEL_TOP = 4

/** 净增为负时的等级 */
const val CALENDAR_LEVEL_NEGATIVE = -1

/**
 * Each threshold is exclusive at the top: 499 is LOW, 500 is MEDIUM, 1999 is HIGH, and 2000 or
 * more is TOP.
 */
fun calendarLevel(net: Long): Int = when {
    net < 0L        -> CALENDAR_LEVEL_NEGATIVE
    net == 0L       -> CALENDAR_LEVEL_NONE
    net < 500L      -> CALENDAR_LEVEL_LOW
    net < 1_000L    -> CALENDAR_LEVEL_MEDIUM
    net < 2_000L    -> CALENDAR_LEVEL_HIGH
    else            -> CALENDAR_LEVEL_TOP
}

/**
 * 单月格点：以周一为首，月首前用 null 占位，末尾补 null 至整周。
 */
fun monthGridCells(month: YearMonth): List<LocalDate?> {
    val first = month.atDay(1)
    // A month starting on a Wednesday (value 3) gets 2 leading nulls.
    val leading = first.dayOfWeek.value - 1           // 周一为首，用 ISO 1=Mon…7=Sun
    val cells = ArrayList<LocalDate?>(leading)
    repeat(leading) { cells.add(null) }
    val n = month.lengthOfMonth()
    for (d in 1..n) cells.add(month.atDay(d))
    // For example, 30 days starting on a Sunday give 6 + 30 = 36 cells, padded to 42.
    while (cells.size % 7 != 0) cells.add(null)
    return cells
}
