/*
 * Holds the fixed labels and icons for the book detail screen as top-level composable lambdas.
 * Because they are top-level values, each slot gets the same lambda instance on every
 * recomposition instead of a new one. Values typed as RowScope extensions fit the content slot of
 * Material3 buttons. The plain ones fit slots such as titles, field labels, menu text and icons.
 * Each value only emits its Text or Icon, and callers decide where and when it appears.
 */
package com.teldera.app.ui.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.teldera.app.ui.common.AppIcons

/**
 * The content description is the label read out by accessibility services. painterResource
 * resolves the drawable id held in AppIcons.back when this is composed.
 */
internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.back),
            contentDescription = "返回"
        )
    }

/**
 * Same pattern as backIcon, with the resource from AppIcons.more.
 */
internal val moreIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.more),
            contentDescription = "更多"
        )
    }

internal val editInfoText: @Composable () -> Unit = { Text("修改信息") }

internal val searchBookText: @Composable () -> Unit = { Text("全书搜索") }

internal val exportBookMenuText: @Composable () -> Unit = { Text("导出全书") }

internal val importToBookText: @Composable () -> Unit = { Text("导入到本书") }

internal val deleteBookMenuText: @Composable () -> Unit = { Text("删除本书") }

/**
 * Button labels take RowScope as receiver because a Material3 button lays its content out in a
 * row, so these cannot be passed where a plain composable is expected.
 */
internal val createTextButtonContent: @Composable RowScope.() -> Unit = { Text("创建") }

/**
 * Each cancel label is its own value even where the text matches, so rewording one dialog's button
 * leaves the others unchanged.
 */
internal val cancelCreateButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val titleText: @Composable () -> Unit = { Text("标题") }

internal val renameChapterText: @Composable () -> Unit = { Text("重命名章节") }

internal val chapterTitleText: @Composable () -> Unit = { Text("章节标题") }

internal val confirmTextButtonContent: @Composable RowScope.() -> Unit = { Text("确定") }

internal val cancelRenameButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val deleteChapterText: @Composable () -> Unit = { Text("删除章节") }

internal val deleteChapterButtonContent: @Composable RowScope.() -> Unit = { Text("删除") }

internal val cancelDeleteChapterButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val saveTagsButtonContent: @Composable RowScope.() -> Unit = { Text("保存") }

internal val cancelTagsButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val editTagsText: @Composable () -> Unit = { Text("编辑标签") }

internal val editTagsLabelText: @Composable () -> Unit = { Text("标签") }

internal val saveInfoButtonContent: @Composable RowScope.() -> Unit = { Text("保存") }

internal val cancelInfoButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val editInfoTitleText: @Composable () -> Unit = { Text("修改信息") }

/**
 * maxLines = 1 keeps the label on one line when the button is narrow, and extra text is clipped
 * because Text clips overflow by default.
 */
internal val selectCoverButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "选择封面",
                maxLines = 1
            )
        }

internal val restoreDefaultButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "恢复默认",
                maxLines = 1
            )
        }

internal val bookNameText: @Composable () -> Unit = { Text("书名") }

internal val editInfoTagsLabelText: @Composable () -> Unit = { Text("标签") }

internal val cancelExportScopeButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Same wording as exportBookMenuText and exportActionTitleText but a separate value, so the menu
 * entry and the two export dialog titles can change independently.
 */
internal val exportScopeTitleText: @Composable () -> Unit = { Text("导出全书") }

internal val cancelExportActionButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val exportActionTitleText: @Composable () -> Unit = { Text("导出全书") }

internal val saveLocalButtonContent: @Composable RowScope.() -> Unit = { Text("保存到本地") }

internal val shareButtonContent: @Composable RowScope.() -> Unit = { Text("分享到其他 App") }

/**
 * The color is read from MaterialTheme during composition, so the label follows the current
 * scheme's error color in both light and dark themes.
 */
internal val deleteErrorTextButtonContent: @Composable RowScope.() -> Unit = {
                Text(
                    text = "删除",
                    color = MaterialTheme.colorScheme.error
                )
            }

internal val cancelDeleteBookButtonContent: @Composable RowScope.() -> Unit = { Text("取消") }

internal val deleteBookTitleText: @Composable () -> Unit = { Text("删除本书") }

/**
 * Takes only the icon's own size, unlike newBodyIconBox, which fills its container.
 */
internal val newBodyIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(AppIcons.add),
            contentDescription = "新建正文"
        )
    }

/**
 * fillMaxSize makes the Box take all the space its parent allows, and Center alignment keeps the
 * icon in the middle of a slot larger than the icon.
 */
internal val newBodyIconBox: @Composable () -> Unit = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(AppIcons.add),
                        contentDescription = "新建正文"
                    )
                }
            }

internal val renameText: @Composable () -> Unit = { Text("重命名") }

internal val sortText: @Composable () -> Unit = { Text("排序") }

internal val exportText: @Composable () -> Unit = { Text("导出") }

internal val deleteText: @Composable () -> Unit = { Text("删除") }
