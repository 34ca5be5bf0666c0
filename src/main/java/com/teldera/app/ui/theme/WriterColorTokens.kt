/*
 * Holds the colour tokens of one UI theme and turns them into a Material 3 colour scheme.
 * Text-related roles come from editorText. Container and variant surfaces are blends that move the
 * surface colour toward the text colour by small fractions. The dark flag picks between the dark
 * and light builders, and dark uses larger steps so its containers stand apart more. Roles not
 * named here keep the defaults of the chosen builder.
 */
package com.teldera.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * The colours of one UI theme: screen and bar surfaces, the editor page, and the statistics chart
 * and calendar. [isDark] decides the light or dark Material scheme and the dark window styles.
 */
data class WriterColorTokens(
    val isDark: Boolean,
    val primary: Color,
    val background: Color,
    val surface: Color,
    val bar: Color,
    val outlineVariant: Color,
    val editorBackground: Color,
    val editorText: Color,
    val chartPositive: Color,
    val chartSecondary: Color,
    val chartNegative: Color,
    val chartNegativeBorder: Color,
    val chartLabel: Color,
    val chartGrid: Color,
    val calendarEmpty: Color,
    val calendarNegativeFill: Color,
    val calendarNegativeBorder: Color,
)

/** Material colour scheme of a token set; text colours are the theme's editor text on its surfaces. */
fun WriterColorTokens.toMaterialColorScheme(): ColorScheme {
    /**
     * Every "on" colour uses the editor text colour, so screen text matches the editor page.
     */
    val text = editorText
    /**
     * muted is 70% text and 30% surface. For white text on black, it is a 70% grey.
     */
    val muted = lerp(text, surface, 0.3f)
    /**
     * container(0) is the surface itself. Larger fractions move it toward the text colour, so 0.08
     * is 8% of the way there.
     */
    fun container(f: Float) = lerp(surface, text, f)
    /**
     * Dark container steps run from 0 to 0.08, against 0 to 0.06 in light. The outline is the same
     * 55% blend in both.
     */
    return if (isDark) {
        darkColorScheme(
            primary = primary, onPrimary = background,
            secondaryContainer = container(0.12f), onSecondaryContainer = text,
            tertiary = chartSecondary,
            background = background, onBackground = text,
            surface = surface, onSurface = text,
            surfaceVariant = container(0.08f), onSurfaceVariant = muted,
            outline = lerp(text, surface, 0.55f), outlineVariant = outlineVariant,
            surfaceContainerLowest = container(0f), surfaceContainerLow = container(0.02f),
            surfaceContainer = container(0.04f), surfaceContainerHigh = container(0.06f),
            surfaceContainerHighest = container(0.08f),
        )
    } else {
        // primary, background, surface and outlineVariant are passed straight from the tokens.
        // onPrimary is the background colour.
        lightColorScheme(
            primary = primary, onPrimary = background,
            secondaryContainer = container(0.08f), onSecondaryContainer = text,
            tertiary = chartSecondary,
            background = background, onBackground = text,
            surface = surface, onSurface = text,
            surfaceVariant = container(0.05f), onSurfaceVariant = muted,
            outline = lerp(text, surface, 0.55f), outlineVariant = outlineVariant,
            surfaceContainerLowest = container(0f), surfaceContainerLow = container(0.015f),
            surfaceContainer = container(0.03f), surfaceContainerHigh = container(0.045f),
            surfaceContainerHighest = container(0.06f),
        )
    }
}
