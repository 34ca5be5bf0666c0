/*
 * Shows the app's single screen: it applies the saved light or dark window and splash theme, then
 * hosts the Compose navigation with a splash overlay stacked on top. While the activity's
 * lifecycle scope is active, a collector on the privacy setting adds or clears FLAG_SECURE on the
 * window. SplashTrace advances two local states from the frame clock: progress runs the drawing,
 * then alpha runs the fade. Each frame, the Canvas reads both states, sweeps an underline across
 * the screen and strokes part of the mark outline whose length is proportional to progress.
 */
package com.teldera.app

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.lifecycleScope

import com.teldera.app.ui.common.WamMarkOutline
import com.teldera.app.ui.theme.ThemePreferences
import com.teldera.app.ui.theme.WriterTheme
import com.teldera.app.util.PrivacySettings

import kotlin.math.hypot

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 唯一的 Activity：选好窗口主题后交给 Compose 导航。 */
class MainActivity : ComponentActivity() {
    /**
     * Calls setTheme before super.onCreate and before setContent so the window and the first frame
     * use the saved theme rather than the manifest default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window and splash themes follow the saved UI theme before Compose is up.
        val dark = ThemePreferences.savedUiTheme(this).isDark
        setTheme(if (dark) R.style.Theme_Writer_Dark else R.style.Theme_Writer)
        // setSplashScreenTheme exists only on API 33 and later; older versions keep the splash
        // theme from the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            splashScreen.setSplashScreenTheme(if (dark) R.style.Theme_Writer_Splash_Dark else R.style.Theme_Writer_Splash)
        }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The trace plays on a fresh launch only, not when the activity is recreated.
        val showSplash = savedInstanceState == null && ThemePreferences.splashAnimation.value
        // The collector runs as long as lifecycleScope is active, so a change to the setting is
        // applied to the window right away.
        lifecycleScope.launch {
            PrivacySettings.hideInRecents.collect { hide ->
                if (hide) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
        val repository = (application as WriterApp).container.repository
        setContent {
            WriterTheme {
                // Box draws later children on top, so SplashTrace covers the navigation until it
                // fades.
                Box {
                    MainNavigation(repository)
                    SplashTrace(showSplash)
                }
            }
        }
    }
}

/** Splash trace overlay. Draws the pencil underline first, then animates the mark outline stroke hand-drawn; holds, then fades out. */
@Composable
private fun SplashTrace(show: Boolean) {
    if (!show) return
    var progress by remember { mutableStateOf(0f) }
    var alpha by remember { mutableStateOf(1f) }

    LaunchedEffect(Unit) {
        // Baseline frame time; each loop pass measures elapsed time from the previous frame.
        var frameNanos = withFrameNanos { it }

        var drawMs = 0f
        while (drawMs < DRAW_DURATION_MS) {
            val now = withFrameNanos { it }
            // Each frame counts for at most 64 ms, so a stalled frame does not skip most of the
            // animation; a 300 ms gap advances drawMs by only 64.
            val step = ((now - frameNanos) / 1_000_000f).coerceIn(0f, MAX_FRAME_STEP_MS)
            drawMs += step
            // The linear fraction goes through easing; for example, drawMs 1000 gives the eased
            // value at 0.5.
            progress = FastOutSlowInEasing.transform((drawMs / DRAW_DURATION_MS).coerceIn(0f, 1f))
            frameNanos = now
        }
        progress = 1f
        delay(HOLD_DURATION_MS)

        // Takes a new baseline after the delay so the hold time is not counted as fade time.
        frameNanos = withFrameNanos { it }
        var fadeMs = 0f
        while (fadeMs < FADE_DURATION_MS) {
            val now = withFrameNanos { it }
            val step = ((now - frameNanos) / 1_000_000f).coerceIn(0f, MAX_FRAME_STEP_MS)
            fadeMs += step
            // Alpha falls linearly; for example, fadeMs 110 gives alpha 0.5.
            alpha = 1f - (fadeMs / FADE_DURATION_MS).coerceIn(0f, 1f)
            frameNanos = now
        }
        alpha = 0f
    }

    // Once the overlay is almost transparent, it stops composing the Canvas entirely.
    if (alpha <= 0.01f) return

    val ink = MaterialTheme.colorScheme.primary
    val background = MaterialTheme.colorScheme.background
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha },
    ) {
        drawRect(background)

        // Outline points are in a 1024-unit space centred on 512, and scale maps that space to 95%
        // of the screen width; for example, a width of 1080 gives a scale of about 1.0.
        val scale = (size.width / 1024f) * 0.95f
        val cx = size.width / 2f
        val cy = size.height / 2f

        // Pencil underline swipes in first, then the mark draws over it.
        val underlineY = cy
        // The line runs 40 px past each edge, so its butt ends never show on screen.
        val underlineStart = -40f
        val underlineEnd = size.width + 40f
        drawLine(
            color = ink,
            start = Offset(underlineStart, underlineY),
            end = Offset(underlineStart + (underlineEnd - underlineStart) * progress.coerceIn(0f, 1f), underlineY),
            strokeWidth = 28f * scale,
            cap = StrokeCap.Butt,
        )

        // The mark starts once progress passes 0.30 and is complete at 1.0; for example, progress
        // 0.65 gives mark 0.5. The underline uses the full progress range.
        val mark = ((progress - 0.30f) / 0.70f).coerceIn(0f, 1f)
        if (mark <= 0f) return@Canvas
        val points = WamMarkOutline.map { (px, py) ->
            Offset(cx + (px - 512f) * scale, cy + (py - 512f) * scale)
        }
        // Total polyline length in screen pixels; mark gives the share of this length to draw.
        val totalLength = points.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y).toDouble() }.toFloat()
        var remaining = totalLength * mark

        val trace = Path().apply {
            // WamMarkOutline must be non-empty; first() throws otherwise.
            moveTo(points.first().x, points.first().y)
            for (i in 0 until points.lastIndex) {
                val a = points[i]
                val b = points[i + 1]
                val segment = hypot(b.x - a.x, b.y - a.y)
                // Whole segments are drawn while the remaining length covers them, and each one
                // uses up its length.
                if (remaining >= segment) {
                    lineTo(b.x, b.y)
                    remaining -= segment
                } else {
                    // The last segment is cut in proportion; for example, 30 px remaining on a 120
                    // px segment ends the path a quarter of the way along it.
                    val fraction = if (segment <= 0f) 0f else remaining / segment
                    lineTo(a.x + (b.x - a.x) * fraction, a.y + (b.y - a.y) * fraction)
                    break
                }
            }
        }
        drawPath(
            path = trace,
            color = ink,
            style = Stroke(width = 30f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * With normal frame rates, the drawing takes 2000 ms, the hold 200 ms and the fade 220 ms.
 */
private const val DRAW_DURATION_MS = 2000f
private const val HOLD_DURATION_MS = 200L
private const val FADE_DURATION_MS = 220f
private const val MAX_FRAME_STEP_MS = 64f
