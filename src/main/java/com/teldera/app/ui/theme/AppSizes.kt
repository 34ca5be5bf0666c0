package com.teldera.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 全局命名尺寸：顶栏高度、按钮高度、图标尺寸等。
 * 这些是"组件级"的固定尺寸，不是间距。同一类组件的高度/图标尺寸必须统一。
 *
 * 之所以和间距分开：间距是"任意距离"，尺寸是"这个 UI 元素的固有大小"，
 * 两者要独立调节，分两个文件心智更清晰。
 */
object AppSizes {
    // ── 顶栏 ──
    /** 顶栏高度 */
    val topBarHeight: Dp = 64.dp
    /** 底栏高度 */
    val bottomBarHeight: Dp = 80.dp
    /** 状态栏显示高度 */
    val statusBarHeight: Dp = 36.dp

    // ── 按钮 / 输入 ──
    /** 按钮标准高度 */
    val buttonHeight: Dp = 48.dp
    /** 小按钮高度（次级操作） */
    val buttonSmallHeight: Dp = 40.dp
    /** 内联输入框高度 */
    val inputHeight: Dp = 56.dp

    // ── 列表项 ──
    /** 设置项行高 */
    val settingRowHeight: Dp = 56.dp
    /** 章节卡片高度 */
    val chapterCardHeight: Dp = 48.dp
    /** 钉住卡高度 */
    val pinnedCardHeight: Dp = 32.dp

    // ── 图标 ──
    /** 最小触摸目标（无障碍：触摸区域不能太小） */
    val minTouchTarget: Dp = 48.dp
    /** 小图标 */
    val iconSmall: Dp = 20.dp
    /** 标准图标 */
    val icon: Dp = 24.dp
    /** 大图标 */
    val iconLarge: Dp = 32.dp
    /** 特大图标（空状态） */
    val emptyIcon: Dp = 64.dp

    // ── 内容宽度限制（响应式布局：大屏不拉伸文字）──
    /** 编辑画布最大宽度 */
    val editorMaxWidth: Dp = 680.dp
    /** 设置页内容最大宽度 */
    val settingsMaxWidth: Dp = 640.dp
    /** 对话框 / 弹窗最大宽度 */
    val dialogMaxWidth: Dp = 400.dp
}
