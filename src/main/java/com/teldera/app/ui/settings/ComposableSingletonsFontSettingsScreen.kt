/*
 * Composable lambdas hold the font settings screen's title, back icon, brand title and button
 * labels. Each is built once at top level, so recomposition passes the same instance. Labels are
 * fixed literals, not string resources.
 */
package com.teldera.app.ui.settings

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

internal val fontSizeLabel: @Composable () -> Unit = { Text("字体字号") }

internal val fontBackIcon: @Composable () -> Unit = { Icon(painterResource(AppIcons.back), contentDescription = "返回") }

/**
 * Same 12 dp end-padded brand title as the deleted-books screen, kept as a separate instance.
 */
internal val fontBrandTitle: @Composable RowScope.() -> Unit = { BrandTitle(modifier = Modifier.padding(end = 12.dp)) }

/**
 * The RowScope receiver lets this text serve directly as a button's content.
 */
internal val learnMoreText: @Composable RowScope.() -> Unit = { Text("了解更多") }

internal val restoreDefaultText: @Composable RowScope.() -> Unit = { Text("恢复默认") }

internal val fontCancelText: @Composable RowScope.() -> Unit = { Text("取消") }
