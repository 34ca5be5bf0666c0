/*
 * Groups a paper style's note with its background, text and line colors.
 */
package com.teldera.app.ui.theme

import androidx.compose.ui.graphics.Color

data class PaperStyle(
    val note: String,
    val background: Color,
    val text: Color,
    val line: Color
)
