/*
 * Draws a tappable brand header that swaps between a mark and the app name with a 160 ms
 * crossfade. A tap flips a shown/hidden flag and bumps a counter. The counter keys a coroutine
 * effect that, when the name has just been shown, waits two seconds and hides it again. Text size
 * is divided by the system font scale so the name keeps a fixed visual height.
 */
package com.teldera.app.ui.common

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldera.app.R
import kotlinx.coroutines.delay

private const val BRAND_TEXT = "写作自我·TeldeRa"
/**
 * Target heights are given in dp and turned into sp where they are used. For example, at fontScale
 * 1.25 the 16 dp size becomes 12.8sp.
 */
private val BRAND_TEXT_HEIGHT = 16.dp
private val BRAND_LINE_HEIGHT = 20.dp
/**
 * The name stays visible this long after the tap that shows it. The time counts from the latest
 * tap because each tap restarts the effect.
 */
private const val HOLD_MILLIS = 2_000L
private val BrandHandwriting = FontFamily(Font(R.font.longcang_brand))

@Composable
fun BrandTitle(modifier: Modifier = Modifier) {
    var showText by remember { mutableStateOf(false) }
    // This counter exists only to key the effect. Every tap changes it, even one that returns
    // showText to an earlier value, so any pending delay is cancelled and restarted.
    var revealClickCount by remember { mutableIntStateOf(0) }
    // Each tap restarts the effect; a shown name hides again after HOLD_MILLIS.
    LaunchedEffect(revealClickCount) {
        // Taps that hide the name also restart the effect, but it returns at once because showText
        // is already false. The first composition likewise does nothing.
        if (showText) {
            delay(HOLD_MILLIS)
            showText = false
        }
    }

    val density = LocalDensity.current
    // Sizes are divided by the font scale so the brand text keeps a fixed size.
    val brandTextStyle = TextStyle(
        fontSize = (BRAND_TEXT_HEIGHT.value / density.fontScale).sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BrandHandwriting,
        lineHeight = (BRAND_LINE_HEIGHT.value / density.fontScale).sp
    )
    // Passed with indication = null, so taps show no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }
    // The accessibility click label follows the current state and names what the next tap will do.
    val actionLabel = if (showText) "隐藏名称" else "显示应用名称"

    Box(
        modifier = modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = actionLabel
            ) {
                showText = !showText
                revealClickCount++
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Crossfade(
            targetState = showText,
            animationSpec = tween(durationMillis = 160),
            label = "brandTitle"
        ) { textMode ->
            if (textMode) {
                // Kept to a single unwrapped line; if the available width is too narrow, the name
                // ends in an ellipsis.
                Text(
                    text = BRAND_TEXT,
                    color = MaterialTheme.colorScheme.primary,
                    style = brandTextStyle,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // The mark gets a fixed 34 by 26 dp size, while the text branch is sized by its
                // own content.
                WamMark(
                    modifier = Modifier.size(34.dp, 26.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
