/*
 * Decides which colours body text uses. bodyThemeChoiceOf parses a stored string code into a
 * BodyThemeChoice. effectiveBodyChoice fills in a default when nothing was chosen, and
 * resolveBodyColors turns the result into BodyColors taken from the UI theme, the user's custom
 * colours or a theme's paper. isBodyCustomized supplies the customized flag by comparing the
 * custom colours with the pure-white defaults.
 */
package com.teldera.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.toArgb

/** 默认正文颜色：取纯白主题的编辑区底色 / 文字色，纸线为文字色 20% 透明度。 */
val DefaultBodyColors: BodyColors =
    BodyColors(pureWhiteColors.editorBackground, pureWhiteColors.editorText, pureWhiteColors.editorText.copy(alpha = 0.20f))

/**
 * This is a static local, so changing the provided value recomposes everything under its provider.
 */
val LocalBodyColors: ProvidableCompositionLocal<BodyColors> =
    staticCompositionLocalOf { DefaultBodyColors }

/** 按存储编码解析正文主题选择；null 或无法识别的编码都返回 null（未选过）。 */
fun bodyThemeChoiceOf(id: String?): BodyThemeChoice? = when {
    // A missing code means the user never chose, which lets effectiveBodyChoice pick a default.
    id == null -> null
    id == "follow" -> BodyThemeChoice.FollowUi
    // For example, "WARM_PAPER" gives Paper(WARM_PAPER), while "warm_paper" gives null because the
    // name match is case-sensitive.
    id == "custom" -> BodyThemeChoice.Custom
    // 按 enum name 匹配具体主题
    else -> AppTheme.entries.find { it.name == id }?.let { BodyThemeChoice.Paper(it) }
}

/** 未选过 → 有自定义跟自定义、没自定义跟随 UI；选过则以 [choice] 为准。 */
fun effectiveBodyChoice(choice: BodyThemeChoice?, customized: Boolean): BodyThemeChoice =
    choice ?: if (customized) BodyThemeChoice.Custom else BodyThemeChoice.FollowUi

/** 自定义开关由颜色推导：文字色或底色任一与纯白主题默认值不同即视为已自定义。*/
fun isBodyCustomized(textArgb: Int, backgroundArgb: Int): Boolean =
    textArgb != pureWhiteColors.editorText.toArgb() || backgroundArgb != pureWhiteColors.editorBackground.toArgb()

/** 正文实际生效的颜色组：跟随 UI → UI 的编辑区底色/文字色/文字色 20% 透明度；
 *  自定义 → 传入的 custom；具体主题 → 主题纸。 */
fun resolveBodyColors(uiTheme: AppTheme, choice: BodyThemeChoice?, customized: Boolean, custom: BodyColors): BodyColors =
    when (val c = effectiveBodyChoice(choice, customized)) {
        // The line colour is derived as the text colour at 20% alpha, the same rule
        // DefaultBodyColors uses.
        BodyThemeChoice.FollowUi -> BodyColors(uiTheme.colors.editorBackground, uiTheme.colors.editorText, uiTheme.colors.editorText.copy(alpha = 0.20f))
        // The custom colours are returned exactly as passed in.
        BodyThemeChoice.Custom -> custom
        is BodyThemeChoice.Paper -> BodyColors(c.theme.paper.background, c.theme.paper.text, c.theme.paper.line)
    }
