/*
 * One shared close-icon lambda, created once at top level and reused by every caller.
 */
package com.teldera.app.ui.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.teldera.app.ui.common.AppIcons

internal val closeIcon: @Composable () -> Unit = { Icon(painterResource(AppIcons.close), contentDescription = "关闭") }
