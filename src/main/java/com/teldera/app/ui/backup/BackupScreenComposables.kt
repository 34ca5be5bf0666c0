/*
 * Supplies the backup and restore screen's title, back icon, brand title and two labels as
 * top-level composable lambdas, built once and reused on every composition.
 */
package com.teldera.app.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle

internal val backupAndRestoreTitle: @Composable () -> Unit = { Text("备份与恢复") }

internal val backupScreenBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = AppIcons.back),
        contentDescription = "返回"
    )
}

/**
 * The RowScope receiver lets this fill a row-scoped slot, and the 12 dp end padding keeps space
 * after the brand title.
 */
internal val topAppBarBrandTitle: @Composable RowScope.() -> Unit = {
    BrandTitle(modifier = Modifier.padding(end = 12.dp))
}

internal val backupScreenGotItButtonText: @Composable RowScope.() -> Unit = { Text("知道了") }

internal val zipBackupLocationText: @Composable () -> Unit = { Text("ZIP 备份文件位置") }
