package com.teldera.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * U+2212 minus sign rather than an ASCII hyphen. The RowScope receiver lets it fill Row-scoped
 * slots.
 */
private val minusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }
private val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
