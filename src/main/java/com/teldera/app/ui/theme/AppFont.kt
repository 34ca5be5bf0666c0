/*
 * Lists the fonts the user can pick for text, each with its shown name, a short note and the
 * FontFamily that text is drawn with.
 */
package com.teldera.app.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * 应用字体。
 *
 * 文字字体和写作主题是两个独立的轴：主题管底色/文字色/纸线
 * （[AppTheme]），这里只管文字用哪种字体。
 *
 * label / note 是展示给用户的名称和说明。
 */
enum class AppFont(val label: String, val note: String, val family: FontFamily) {
    /**
     * Uses the platform's default family, so no bundled font file is loaded for this entry.
     */
    SYSTEM("系统默认", "跟随手机系统字体，不额外占安装包", FontFamily.Default),
    SANS("思源黑体", "黑体，界面清晰，正文也耐看", SourceHanSansFamily),
    SERIF("思源宋体", "宋体，长篇阅读更像纸质书", SourceHanSerifFamily),
}
