package com.teldera.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Default token set and also the fallback for LocalWriterColors. Colors are ARGB with alpha in the
 * top byte. The ten sets take their page colours from the matching AppTheme paper.
 */
val pureWhiteColors = writerTokens(
    isDark = false, primary = Color(0xFF111111), background = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF), bar = Color(0xFFF7F7F7), outlineVariant = Color(0xFFE5E5E5),
    editorBackground = Color(0xFFFFFFFF), editorText = Color(0xFF111111), negative = Color(0xFFC0392B),
)

val warmPaperColors = writerTokens(
    isDark = false, primary = Color(0xFF7A4A2B), background = Color(0xFFF6F0E1),
    surface = Color(0xFFFBF7EE), bar = Color(0xFFF1E9D6), outlineVariant = Color(0xFFDCCFB6),
    editorBackground = Color(0xFFF6F0E1), editorText = Color(0xFF3A2F22), negative = Color(0xFFB03A2E),
)

val inkTealColors = writerTokens(
    isDark = false, primary = Color(0xFF2E5E58), background = Color(0xFFEEF3F2),
    surface = Color(0xFFF7FAF9), bar = Color(0xFFE4ECEA), outlineVariant = Color(0xFFCBDAD6),
    editorBackground = Color(0xFFEEF3F2), editorText = Color(0xFF182B29), negative = Color(0xFFB03A2E),
)

val daiIndigoColors = writerTokens(
    isDark = false, primary = Color(0xFF1F3A5F), background = Color(0xFFE9EEF7),
    surface = Color(0xFFF5F7FB), bar = Color(0xFFDEE5F1), outlineVariant = Color(0xFFC8D3E6),
    editorBackground = Color(0xFFE9EEF7), editorText = Color(0xFF1B2B44), negative = Color(0xFFB03A2E),
)

val pineGreenColors = writerTokens(
    isDark = false, primary = Color(0xFF2E4D3A), background = Color(0xFFE8F0E5),
    surface = Color(0xFFF4F8F2), bar = Color(0xFFDDE8D9), outlineVariant = Color(0xFFC9D8C4),
    editorBackground = Color(0xFFE8F0E5), editorText = Color(0xFF23301F), negative = Color(0xFFB03A2E),
)

val zhuShaColors = writerTokens(
    isDark = false, primary = Color(0xFFB0301F), background = Color(0xFFFFFBF7),
    surface = Color(0xFFFFFFFF), bar = Color(0xFFFBEFE8), outlineVariant = Color(0xFFE9DAD3),
    editorBackground = Color(0xFFFFFBF7), editorText = Color(0xFF2A1B18), negative = Color(0xFF5C5C5C),
)

val zhuShaDeepColors = writerTokens(
    isDark = true, primary = Color(0xFFFFD9C2), background = Color(0xFF57140D),
    surface = Color(0xFF641A11), bar = Color(0xFF4A100A), outlineVariant = Color(0xFF8A3A2A),
    editorBackground = Color(0xFF57140D), editorText = Color(0xFFFFF2E8), negative = Color(0xFFC4C4C4),
)

val shiLvColors = writerTokens(
    isDark = false, primary = Color(0xFF1F7A5C), background = Color(0xFFF7FCF9),
    surface = Color(0xFFFFFFFF), bar = Color(0xFFEAF5EF), outlineVariant = Color(0xFFD8EAE0),
    editorBackground = Color(0xFFF7FCF9), editorText = Color(0xFF12281F), negative = Color(0xFFB03A2E),
)

val shiLvDeepColors = writerTokens(
    isDark = true, primary = Color(0xFF8FD8B8), background = Color(0xFF0A2E24),
    surface = Color(0xFF0F3A2E), bar = Color(0xFF07251D), outlineVariant = Color(0xFF2C5E4B),
    editorBackground = Color(0xFF0A2E24), editorText = Color(0xFFE9F7EF), negative = Color(0xFFFF8A80),
)

val nightInkColors = writerTokens(
    isDark = true, primary = Color(0xFFE9E4D9), background = Color(0xFF171716),
    surface = Color(0xFF1F1F1D), bar = Color(0xFF121211), outlineVariant = Color(0xFF3E3B35),
    editorBackground = Color(0xFF171716), editorText = Color(0xFFE9E4D9), negative = Color(0xFFFF8A80),
)

/**
 * Chart and calendar colours follow from the theme: chapter bars in [primary], related bars in
 * its lighter tint, negative days as a faint [negative] fill with a full-colour border.
 */
private fun writerTokens(
    isDark: Boolean,
    primary: Color,
    background: Color,
    surface: Color,
    bar: Color,
    outlineVariant: Color,
    editorBackground: Color,
    editorText: Color,
    negative: Color,
) = WriterColorTokens(
    isDark = isDark,
    primary = primary,
    background = background,
    surface = surface,
    bar = bar,
    outlineVariant = outlineVariant,
    editorBackground = editorBackground,
    editorText = editorText,
    chartPositive = primary,
    chartSecondary = primary.copy(alpha = 0.45f),
    chartNegative = negative.copy(alpha = 0.2f),
    chartNegativeBorder = negative,
    chartLabel = editorText.copy(alpha = 0.7f),
    chartGrid = outlineVariant,
    calendarEmpty = outlineVariant.copy(alpha = 0.5f),
    calendarNegativeFill = negative.copy(alpha = 0.2f),
    calendarNegativeBorder = negative,
)

/**
 * As a static local, providing a different token set recomposes the whole subtree below the
 * provider rather than only the places that read it. Where no provider exists, reads get
 * pureWhiteColors.
 */
val LocalWriterColors = staticCompositionLocalOf { pureWhiteColors }
