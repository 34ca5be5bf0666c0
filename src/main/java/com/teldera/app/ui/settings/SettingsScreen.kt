package com.teldera.app.ui.settings

import androidx.compose.runtime.Composable

import com.teldera.app.ui.common.BrandTitle
import com.teldera.app.ui.common.WriterTopAppBar

private val settingsTitle: @Composable () -> Unit = { BrandTitle() }

/**
 * Reads settingsTitle only when the bar composes, so declaration order here does not matter.
 */
private val settingsTopBar: @Composable () -> Unit = { WriterTopAppBar(settingsTitle) }
