/*
 * Pairs a display label with the Compose color it stands for.
 */
package com.teldera.app.ui.editor

import androidx.compose.ui.graphics.Color

data class EditorColorOption(
    val label: String,
    val color: Color,
)
