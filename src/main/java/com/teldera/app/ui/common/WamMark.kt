/*
 * Draws a mark on a Canvas: a bar across the full width at the vertical centre, then an open
 * zigzag polyline over it. Polyline points live in a source space bounded by the BOX constants and
 * are scaled uniformly and centred on the canvas, so the mark keeps its shape at any size.
 */
package com.teldera.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.min

/**
 * Only the box's size and centre are used: its size sets the scale and its centre maps to the
 * canvas centre.
 */
private const val BOX_LEFT = 170f

private const val BOX_RIGHT = 854f

private const val BOX_TOP = 242f

private const val BOX_BOTTOM = 782f

/**
 * Points are joined in list order; the first starts the path.
 */
val WamMarkOutline = listOf(
    268.6f to 337.3f,
    370f to 699.2f,
    439.9f to 443.5f,
    497.3f to 635.6f,
    526.7f to 388.4f,
    584.1f to 580.5f,
    654f to 324.8f,
    755.4f to 686.7f
)

@Composable
fun WamMark(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
    contentDescription: String? = "TeldeRa"
) {
    Canvas(
        modifier = modifier
            .then(
                if (contentDescription == null) {
                    // With a null description no semantics are attached.
                    Modifier
                } else {
                    Modifier.semantics { this.contentDescription = contentDescription }
                }
            )
            .clipToBounds()
    ) {
        val contentWidth = BOX_RIGHT - BOX_LEFT
        val contentHeight = BOX_BOTTOM - BOX_TOP
        // Example: a 684×540 canvas gives min(1, 1) × 0.94 = 0.94, leaving a 3% margin on each
        // side.
        val scale = min(size.width / contentWidth, size.height / contentHeight) * 0.94f
        val contentCenterX = (BOX_LEFT + BOX_RIGHT) / 2f
        val contentCenterY = (BOX_TOP + BOX_BOTTOM) / 2f
        val centerX = size.width / 2f
        val centerY = size.height / 2f

        // The bar runs 20 px past both edges, and clipToBounds trims the overhang.
        drawLine(
            color = color,
            start = Offset(-20f, centerY),
            end = Offset(size.width + 20f, centerY),
            strokeWidth = 28f * scale,
            cap = StrokeCap.Butt
        )

        val path = Path()
        WamMarkOutline.forEachIndexed { index, (sourceX, sourceY) ->
            val x = centerX + (sourceX - contentCenterX) * scale
            // The source centre (512, 512) maps to (centerX, centerY).
            val y = centerY + (sourceY - contentCenterY) * scale
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        // Stroke widths are multiplied by scale, so line thickness stays in proportion to the
        // mark.
        drawPath(
            path = path,
            color = color,
            style = Stroke(
                width = 30f * scale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}
