/*
 * Provides the labels and titles for the ZIP backup dialogs as top-level composable lambdas, and
 * those with a RowScope receiver fit row-scoped slots such as button content.
 */
package com.teldera.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val zipCancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val zipBackupGeneratedTitle: @Composable () -> Unit = { Text("ZIP 备份已生成") }

internal val saveLocallyButtonText: @Composable RowScope.() -> Unit = { Text("保存到本地") }

internal val shareToOtherAppButtonText: @Composable RowScope.() -> Unit = { Text("分享到其他 App") }

internal val doneButtonText: @Composable RowScope.() -> Unit = { Text("完成") }

internal val shareOtherAppDialogButtonText: @Composable RowScope.() -> Unit =
    { Text("分享到其他 App") }

internal val zipBackupSavedTitle: @Composable () -> Unit = { Text("ZIP 备份已保存") }

/**
 * Renders nothing, for a dialog slot that needs a lambda but should stay empty.
 */
internal val emptyDialogContent: @Composable () -> Unit = {}

internal val zipPleaseWaitText: @Composable () -> Unit = { Text("请稍候") }
