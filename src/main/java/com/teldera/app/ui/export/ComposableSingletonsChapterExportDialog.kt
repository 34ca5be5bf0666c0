/*
 * Holds fixed composable lambdas for the chapter export dialog: one plain title text and three
 * button labels. The labels take a RowScope receiver, so they fit Row-based content slots.
 */
package com.teldera.app.ui.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable text labels used by the chapter export dialog.
 */
object ComposableSingletonsChapterExportDialog {

    internal val exportChapterTitleText: @Composable (() -> Unit) =
        { Text(text = "导出章节") }

    internal val saveLocalText: @Composable (RowScope.() -> Unit) =
        { Text(text = "保存到本地") }

    internal val shareText: @Composable (RowScope.() -> Unit) =
        { Text(text = "分享到其他 App") }

    internal val cancelText: @Composable (RowScope.() -> Unit) =
        { Text(text = "取消") }
}
