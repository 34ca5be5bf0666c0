package com.teldera.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * 全局圆角。与间距同理——圆角只能从这里取。要统一调"整个 app 的圆润度"，
 * 只改这一个文件即可。
 */
object AppCorners {
    /** 极小圆角 */
    val extraSmall: RoundedCornerShape = RoundedCornerShape(4.dp)
    /** 小圆角 */
    val small: RoundedCornerShape = RoundedCornerShape(8.dp)
    /** 中圆角 */
    val medium: RoundedCornerShape = RoundedCornerShape(12.dp)
    /** 大圆角 */
    val large: RoundedCornerShape = RoundedCornerShape(16.dp)
    /** 特大圆角 */
    val extraLarge: RoundedCornerShape = RoundedCornerShape(24.dp)

    /** 底部上拉单（bottom sheet）顶部只有上角圆，下角是直的（它顶着屏幕底边） */
    val sheetTop: RoundedCornerShape = RoundedCornerShape(
        topStart = 24.dp, topEnd = 24.dp,
    )
}
