package com.teldera.app.ui.theme

import android.content.Context
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.teldera.app.ui.editor.EditorPersonalization

/** The writer's UI look plus the body theme — the design-system root. */
@Composable
fun WriterTheme(content: @Composable () -> Unit) {
    // Init before collecting so the first composition already reflects
    // the saved choices.
    val context = LocalContext.current
    FontPreferences.ensureInit(context)
    val uiFont by FontPreferences.uiFont.collectAsStateWithLifecycle()
    val uiBold by FontPreferences.uiBold.collectAsStateWithLifecycle()
    val uiFontSize by FontPreferences.uiFontSize.collectAsStateWithLifecycle()
    // The theme and editor stores must also be loaded before their flows are collected below, or
    // the first frame shows their defaults.
    ThemePreferences.ensureInit(context)
    EditorPersonalization.ensureInit(context)
    val uiTheme by ThemePreferences.uiTheme.collectAsStateWithLifecycle()
    val bodyTheme by ThemePreferences.bodyTheme.collectAsStateWithLifecycle()
    val bodyTextColor by EditorPersonalization.textColor.collectAsStateWithLifecycle()
    val bodyBackgroundColor by EditorPersonalization.backgroundColor.collectAsStateWithLifecycle()
    val accentLineColor by EditorPersonalization.lineColor.collectAsStateWithLifecycle()

    // Keyed on the three font settings, so the typography is rebuilt only when one of them
    // changes.
    val typography = remember(uiFont, uiBold, uiFontSize) {
        appTypography(uiFont.family, uiBold, uiFontSize)
    }
    val writerColors = uiTheme.colors
    // For the custom surface, the swatch ints are ARGB values wrapped in Color, and the third
    // color is the text color at 20% alpha.
    val derivedBody = resolveBodyColors(
        uiTheme = uiTheme,
        choice = bodyTheme,
        customized = isBodyCustomized(bodyTextColor, bodyBackgroundColor),
        custom = BodyColors(
            Color(bodyBackgroundColor),
            Color(bodyTextColor),
            Color(bodyTextColor).copy(alpha = 0.2f),
        ),
    )
    // The editor-line swatch is independent of the body theme: it
    // overrides the line color whether the writer picked a body theme
    // or the surface follows the app theme.
    val bodyColors = derivedBody.copy(line = Color(accentLineColor))

    MaterialTheme(
        colorScheme = writerColors.toMaterialColorScheme(),
        typography = typography,
        shapes = AppShapes,
    ) {
        // Nested inside MaterialTheme so content sees these locals alongside the Material theme;
        // bodyLarge becomes the default for text given no style.
        CompositionLocalProvider(
            LocalTextStyle provides typography.bodyLarge,
            LocalWriterColors provides writerColors,
            LocalBodyColors provides bodyColors,
        ) {
            content()
        }
    }
}
