/*
 * Scales signed net values by the largest absolute chapter or related net across bars, which is at
 * least 1, and clamps the result to -1..1.
 */
package com.teldera.app.ui.stats

import kotlin.math.abs

/** 对称双向条图：中轴至条的比例。 */
fun chartMaxMagnitude(bars: List<NetBar>): Long =
    maxOf(1L, bars.maxOfOrNull { maxOf(abs(it.chapterNet), abs(it.relatedNet)) } ?: 0L)

fun barFraction(value: Long, maxMagnitude: Long): Float {
    if (maxMagnitude <= 0L) return 0f
    return (value.toFloat() / maxMagnitude).coerceIn(-1f, 1f)
}
