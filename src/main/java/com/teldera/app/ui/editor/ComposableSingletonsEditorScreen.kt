/*
 * Holds the editor screen's fixed icons and text labels as composable lambdas. They are stored as
 * properties of a single object, so the same instance is reused on every recomposition instead of
 * a new lambda being made each time. Each icon loads its painter from AppIcons and has a content
 * description for screen readers. Each text lambda shows one fixed Chinese label.
 */
package com.teldera.app.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.teldera.app.ui.common.AppIcons

internal object ComposableSingletonsEditorScreen {
    // Shared, capture-free composable lambdas used by the editor screen.

    val backIcon: @Composable (() -> Unit) = {
        Icon(painterResource(AppIcons.back), contentDescription = "返回")
    }

    val moreIcon: @Composable (() -> Unit) = {
        Icon(painterResource(AppIcons.more), contentDescription = "更多")
    }

    /**
     * The RowScope receiver lets this lambda fill a Row-scoped content slot, such as a Material3
     * button's content. The plain () -> Unit lambdas fit slots that have no receiver.
     */
    val retryText: @Composable (RowScope.() -> Unit) = {
        Text("重试")
    }

    val moveToText: @Composable (RowScope.() -> Unit) = {
        Text("移动到……")
    }

    val moveSelectedText: @Composable (() -> Unit) = {
        Text("移动选中文字")
    }

    val moveText: @Composable (RowScope.() -> Unit) = {
        Text("移动")
    }

    /**
     * This label is the same as cancelDialogText but is a separate instance, so editing one does
     * not change the other.
     */
    val cancelText: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    val renameTitleText: @Composable (() -> Unit) = {
        Text("修改标题")
    }

    val chapterNameText: @Composable (() -> Unit) = {
        Text("章节 / 相关名")
    }

    val saveText: @Composable (RowScope.() -> Unit) = {
        Text("保存")
    }

    val cancelDialogText: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }

    val searchContentText: @Composable (() -> Unit) = {
        Text("查找内容")
    }

    /**
     * Uses the up chevron for the previous entry; nextIcon pairs it with the down chevron.
     */
    val previousIcon: @Composable (() -> Unit) = {
        Icon(painterResource(AppIcons.chevronUp), contentDescription = "上一个")
    }

    val nextIcon: @Composable (() -> Unit) = {
        Icon(painterResource(AppIcons.chevronDown), contentDescription = "下一个")
    }

    val closeSearchIcon: @Composable (() -> Unit) = {
        Icon(painterResource(AppIcons.close), contentDescription = "关闭查找")
    }

    val replaceWithText: @Composable (() -> Unit) = {
        Text("替换为")
    }

    val replaceAllText: @Composable (RowScope.() -> Unit) = {
        Text("全部替换")
    }
}
