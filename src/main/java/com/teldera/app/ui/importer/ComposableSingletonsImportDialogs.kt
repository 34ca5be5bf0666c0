/*
 * Holds the import dialogs' composable labels as shared singleton lambdas, so each is created once
 * and reused. The ones with a RowScope receiver fit row-scoped slots such as button content.
 */
package com.teldera.app.ui.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable text labels used by the import dialogs.
 */
object ComposableSingletonsImportDialogs {

    /**
     * Renders nothing, for a slot that must be filled but show no content.
     */
    internal val emptyContent: @Composable (() -> Unit) = { }

    internal val cancelText: @Composable (RowScope.() -> Unit) = { Text(text = "取消") }

    internal val importTitleText: @Composable (() -> Unit) = { Text(text = "导入") }

    internal val gotItText: @Composable (RowScope.() -> Unit) = { Text(text = "知道了") }

    internal val closeText: @Composable (RowScope.() -> Unit) = { Text(text = "关闭") }

    internal val bookNameText: @Composable (() -> Unit) = { Text(text = "书名") }

}
