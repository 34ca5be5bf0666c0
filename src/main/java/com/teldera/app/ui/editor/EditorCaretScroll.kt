/*
 * Computes a scroll offset that keeps the caret a margin inside the viewport, or null when it is
 * already there.
 */
package com.teldera.app.ui.editor

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 计算编辑光标需要的纵向滚动位置。
 *
 * 返回 null 表示光标仍位于安全阅读区，调用方不应主动移动滚动位置。
 */
fun caretScrollTarget(
    caretTop: Float,
    caretBottom: Float,
    viewportTop: Float,
    viewportHeight: Float,
    margin: Float,
): Float? {
    // Clamping the margin to at most half the height keeps the top and bottom bands from
    // overlapping.
    val bounded = margin.coerceIn(0f, viewportHeight / 2f)
    val safeTop = viewportTop + bounded
    val target = when {
        // The bottom edge is checked first; for example, with top 0, height 100, margin 10 and
        // caretBottom 95, 95 > 90 gives a target of 5.
        caretBottom > viewportTop + viewportHeight - bounded -> {
            caretBottom - viewportHeight + bounded
        }
        caretTop < safeTop -> caretTop - bounded
        else -> null
    }
    // A target above the content start is raised to 0.
    return target?.coerceAtLeast(0f)
}
