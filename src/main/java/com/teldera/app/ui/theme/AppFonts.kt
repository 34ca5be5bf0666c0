/*
 * Holds the default value and the allowed range, in sp, for body font size and body line height,
 * together with a fixed sample passage for previewing body text. It also builds the two bundled
 * font families that AppFont points to, each from two font resources. Any clamping or use of the
 * ranges happens in the callers, not here.
 */
package com.teldera.app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.teldera.app.R

// ═══════════════════════════════════════════════════════════════
// 正文字号 / 行高的默认值与取值范围，以及预览文字
// ═══════════════════════════════════════════════════════════════
/** 正文字号默认值（sp） */
const val FONT_SIZE_DEFAULT_SP = 16
/** 正文字号最小值（sp） */
const val FONT_SIZE_MIN_SP = 14
/** 正文字号最大值（sp） */
const val FONT_SIZE_MAX_SP = 24
/** 正文行高默认值（sp） */
const val BODY_LINE_HEIGHT_DEFAULT_SP = 28
/** 正文行高最小值（sp） */
const val BODY_LINE_HEIGHT_MIN_SP = 20
/** 正文行高最大值（sp） */
const val BODY_LINE_HEIGHT_MAX_SP = 40
/**
 * Fixed sample passage for body text previews; since it is const, it can only be built from
 * literal strings joined at compile time.
 */
const val BODY_PREVIEW_TEXT =
    "夜色渐深，窗外的风把书页吹得沙沙作响。她合上稿纸，忽然想起故事开头的那句话——" +
        "“写作，是把自己一点点交出去。”"

// ═══════════════════════════════════════════════════════════════
// 思源字体家族：显式声明 Regular / Bold 两档字重
// ═══════════════════════════════════════════════════════════════
internal val SourceHanSansFamily: FontFamily = FontFamily(
    Font(R.font.source_han_sans_regular, FontWeight.Normal),
    Font(R.font.source_han_sans_bold, FontWeight.Bold),
)

/**
 * Only Normal and Bold are declared here, as in SourceHanSansFamily, so Compose's font matching
 * maps any other requested weight onto one of these two files.
 */
internal val SourceHanSerifFamily: FontFamily = FontFamily(
    Font(R.font.source_han_serif_regular, FontWeight.Normal),
    Font(R.font.source_han_serif_bold, FontWeight.Bold),
)
