/*
 * Shared composable lambdas supply slot content for a settings screen: a title, a back icon, a
 * padded brand title, and labels for a clear-statistics prompt and its buttons. As top-level vals,
 * each is created once and the same instance is passed on every recomposition.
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

internal val deletedBookStatsTitleText: @Composable () -> Unit = { Text("已删除书籍") }

internal val backIcon: @Composable () -> Unit = { Icon(painterResource(AppIcons.back), contentDescription = "返回") }

/**
 * The RowScope receiver fits a row-scoped slot, and the 12 dp end padding keeps the brand title
 * off the row's trailing edge.
 */
internal val brandTitleAction: @Composable RowScope.() -> Unit = { BrandTitle(modifier = Modifier.padding(end = 12.dp)) }

internal val clearStatsTitle: @Composable () -> Unit = { Text("清理统计数据") }

/**
 * Typed RowScope.() -> Unit so it matches a Material3 Button content slot.
 */
internal val clearButtonText: @Composable RowScope.() -> Unit = { Text("清理") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }
