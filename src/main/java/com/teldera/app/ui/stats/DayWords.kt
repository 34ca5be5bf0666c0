/*
 * Holds one calendar date with two separate net word totals.
 */
package com.teldera.app.ui.stats

import java.time.LocalDate

/**
 * Neither total is checked here, so negative values pass through.
 */
data class DayWords(val date: LocalDate, val chapterNet: Long, val relatedNet: Long)
