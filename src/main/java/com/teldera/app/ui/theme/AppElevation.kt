package com.teldera.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 全局海拔（阴影）。阴影极轻，大部分元素不用阴影。
 * 要加阴影，只能从这里取档位，不允许自己填。
 */
object AppElevation {
    /** 无阴影 */
    val none: Dp = 0.dp
    /** 极轻阴影 */
    val menu: Dp = 4.dp
    /** 轻阴影 */
    val dialog: Dp = 8.dp

    /** 等价于 none */
    val card: Dp = none
    /** 等价于 menu */
    val fab: Dp = menu
}
