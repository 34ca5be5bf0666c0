/*
 * Builds the app's Material typography from a chosen font family, a weight switch and a size in
 * sp. Each of the fifteen Material styles is copied from the library defaults with its size and
 * line height scaled by one shared ratio. The result is a full Typography ready for MaterialTheme.
 */
package com.teldera.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Material type scale in [family], every style scaled by [sizeSp] over the 16sp default body size
 * and set bold when [bold].
 */
fun appTypography(family: FontFamily, bold: Boolean, sizeSp: Int): Typography {
    val base = Typography()
    // toFloat avoids Int division, which would cut the ratio down to a whole number. A size equal
    // to FONT_SIZE_DEFAULT_SP gives 1, which keeps the default sizes.
    val scale = sizeSp / FONT_SIZE_DEFAULT_SP.toFloat()
    // Line height scales with font size to keep spacing in proportion. The weight is overridden
    // only when bold is on. Otherwise each style keeps its default weight.
    fun TextStyle.adapt() = copy(
        fontFamily = family,
        fontSize = fontSize * scale,
        lineHeight = lineHeight * scale,
        fontWeight = if (bold) FontWeight.Bold else fontWeight,
    )
    return Typography(
        displayLarge = base.displayLarge.adapt(),
        displayMedium = base.displayMedium.adapt(),
        displaySmall = base.displaySmall.adapt(),
        headlineLarge = base.headlineLarge.adapt(),
        headlineMedium = base.headlineMedium.adapt(),
        headlineSmall = base.headlineSmall.adapt(),
        titleLarge = base.titleLarge.adapt(),
        titleMedium = base.titleMedium.adapt(),
        titleSmall = base.titleSmall.adapt(),
        bodyLarge = base.bodyLarge.adapt(),
        bodyMedium = base.bodyMedium.adapt(),
        bodySmall = base.bodySmall.adapt(),
        labelLarge = base.labelLarge.adapt(),
        labelMedium = base.labelMedium.adapt(),
        labelSmall = base.labelSmall.adapt(),
    )
}
