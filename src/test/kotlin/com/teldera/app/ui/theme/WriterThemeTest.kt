/*
 * Renders text, an icon and the serif font family inside WriterTheme with the night-ink theme
 * selected. It then checks that the nodes are displayed, that the theme's background colour
 * reached MaterialTheme, and that the bundled font and app-name resources resolve.
 * ThemePreferences holds the choice globally, so the test sets the theme before composing and puts
 * PURE_WHITE back at the end.
 */
package com.teldera.app.ui.theme

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.teldera.app.R
import com.teldera.app.ui.common.AppIcons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WriterThemeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun themeRendersTextIconAndFontFromBuiltResources() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ThemePreferences.ensureInit(context)
        ThemePreferences.setUiTheme(AppTheme.NIGHT_INK)
        // Assigned inside the composition so that, after setContent, the colour WriterTheme
        // actually supplies can be compared with the palette's value.
        var background = Color.Unspecified
        rule.setContent {
            WriterTheme {
                background = MaterialTheme.colorScheme.background
                Column {
                    Text("正文")
                    Icon(painterResource(AppIcons.back), contentDescription = "返回")
                    Text("思源宋体", fontFamily = AppFont.SERIF.family)
                }
            }
        }
        rule.onNodeWithText("正文").assertIsDisplayed()
        rule.onNodeWithContentDescription("返回").assertIsDisplayed()
        rule.onNodeWithText("思源宋体").assertIsDisplayed()
        assertEquals(nightInkColors.background, background)
        // A non-null result shows the font resource exists among the built resources.
        assertNotNull(ResourcesCompat.getFont(context, R.font.source_han_serif_regular))
        assertEquals("写作自我", context.getString(R.string.app_name))
        // Restores the theme so that later tests do not start in night-ink.
        ThemePreferences.setUiTheme(AppTheme.PURE_WHITE)
    }
}
