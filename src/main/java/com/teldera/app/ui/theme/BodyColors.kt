/*
 * Groups the background, text and line colours of one body.
 */
package com.teldera.app.ui.theme

import androidx.compose.ui.graphics.Color

data class BodyColors(
    val background: Color,
    val text: Color,
    val line: Color,
)
