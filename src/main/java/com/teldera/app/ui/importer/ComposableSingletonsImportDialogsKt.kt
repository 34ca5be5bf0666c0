package com.teldera.app.ui.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable text labels used by the import dialogs.
 */
object ComposableSingletonsImportDialogsKt {

    /**
     * Renders nothing; it fills a slot that still needs a composable.
     */
    internal val `lambda$_247929968`: @Composable (() -> Unit) = { }

    /**
     * The RowScope receivers let these labels sit directly inside a button's row content.
     */
    internal val `lambda$1321356600`: @Composable (RowScope.() -> Unit) = { Text(text = "取消") }

    internal val `lambda$_539124724`: @Composable (() -> Unit) = { Text(text = "导入") }

    internal val `lambda$229006446`: @Composable (RowScope.() -> Unit) = { Text(text = "知道了") }

    internal val `lambda$1667471301`: @Composable (RowScope.() -> Unit) = { Text(text = "关闭") }

    internal val `lambda$1419217908`: @Composable (() -> Unit) = { Text(text = "书名") }

}
