package com.teldera.app.ui.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable text labels used by the chapter export dialog.
 */
object ComposableSingletonsChapterExportDialog {

    /**
     * Labels are hard-coded text rather than string resources, so they don't follow the device
     * locale.
     */
    internal val `lambda$555700037`: @Composable (() -> Unit) =
        { Text(text = "导出章节") }

    internal val `lambda$1044780796`: @Composable (RowScope.() -> Unit) =
        { Text(text = "保存到本地") }

    internal val `lambda$1459422309`: @Composable (RowScope.() -> Unit) =
        { Text(text = "分享到其他 App") }

    internal val `lambda$_2056548500`: @Composable (RowScope.() -> Unit) =
        { Text(text = "取消") }
}
