/*
 * Keeps the backup history screen's fixed UI pieces as top-level composable lambdas, each drawing
 * one Chinese label, one icon or nothing. Each is built once as a top-level val, so every use gets
 * the same instance. Lambdas with a RowScope receiver fit row-scoped slots such as Material 3
 * button content.
 */
package com.teldera.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.teldera.app.ui.common.AppIcons

internal val backupHistoryTitle: @Composable () -> Unit = { Text("备份历史") }

/**
 * The content description is the text screen readers announce for this icon.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = AppIcons.back),
        contentDescription = "返回"
    )
}

internal val restoreButtonText: @Composable RowScope.() -> Unit = { Text("恢复") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val restoreBackupTitle: @Composable () -> Unit = { Text("恢复备份") }

internal val gotItButtonText: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val restoreDoneSkippedText: @Composable () -> Unit = { Text("恢复完成，但有内容被跳过") }

internal val deleteButtonText: @Composable RowScope.() -> Unit = { Text("删除") }

internal val cancelDeleteButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val deleteBackupTitle: @Composable () -> Unit = { Text("删除备份") }

internal val pleaseWaitText: @Composable () -> Unit = { Text("请稍候") }

internal val emptyContent: @Composable () -> Unit = {}

/**
 * This has the same text as restoreButtonText but is a separate value, so editing one label leaves
 * the other unchanged.
 */
internal val confirmRestoreButtonText: @Composable RowScope.() -> Unit = { Text("恢复") }

internal val verifyButtonText: @Composable RowScope.() -> Unit = { Text("校验") }

internal val confirmDeleteButtonText: @Composable RowScope.() -> Unit = { Text("删除") }

internal val gotItDialogButtonText: @Composable RowScope.() -> Unit = { Text("知道了") }
