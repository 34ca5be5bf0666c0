package com.teldera.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 全局间距 token。所有 Composable 必须从这里取间距，禁止在 Composable 里
 * 直接写 padding(horizontal = 12.dp) 这样的裸数字。
 *
 * 把所有间距收敛到这一个对象，就等于给间距建了一张单一数据源——
 * 想统一调整间距时，只改这个文件。
 *
 * 使用方式：
 *   Modifier.padding(AppSpacing.md)      // 12dp
 *   Modifier.padding(horizontal = AppSpacing.lg)
 *   Arrangement.spacedBy(AppSpacing.sm)
 */
object AppSpacing {
    /**
     * Scale from 2dp to 48dp: one 2dp step, then 4dp steps up to 24dp, then 8dp steps.
     */
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 20.dp
    val xxl: Dp = 24.dp
    val xxxl: Dp = 32.dp
    val huge: Dp = 40.dp
    val giant: Dp = 48.dp
}
