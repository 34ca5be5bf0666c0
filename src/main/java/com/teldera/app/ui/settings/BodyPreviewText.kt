package com.teldera.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * A preview paragraph in the given [style], with a ruled line in [lineColor] drawn under each
 * laid-out line of text. The lines are placed at the bottom of each line reported by the last
 * text layout, so they follow the text's actual line metrics.
 */
@Composable
fun PreviewParagraph(
    text: String,
    style: TextStyle,
    lineColor: Color,
    modifier: Modifier = Modifier,
) {
    // Kept in state, not a plain variable, so each new layout invalidates the drawing below.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        style = style,
        onTextLayout = { layoutResult.value = it },
        modifier = modifier.drawBehind {
            // No layout exists before the first pass, so nothing is drawn then. Reading the state
            // here redraws the lines whenever onTextLayout stores a new layout.
            val result = layoutResult.value ?: return@drawBehind
            // Converted with the current density, so the rule stays one dp thick on every screen.
            val strokePx = 1.dp.toPx()
            for (line in 0 until result.lineCount) {
                val y = result.getLineBottom(line)
                drawLine(
                    color = lineColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokePx,
                )
            }
        },
    )
}
