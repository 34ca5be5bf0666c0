/*
 * Draws a card holding a diverging grouped bar chart of paired net values, with each entry's
 * chapter and related figures side by side above or below a shared middle baseline.
 * NetBarChartCard lays out the title, legend and caption, then shows a loading message, the empty
 * text or the chart. NetBarChart sizes equal-width slots, draws bars and value labels on one
 * Canvas, and places the entry labels in a Row underneath it. drawNetBar builds each bar's
 * outline, while measureValueLabel and drawMeasuredValueLabel measure value text against the slot
 * width and keep it inside the canvas.
 */
package com.teldera.app.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.theme.LocalWriterColors
import kotlin.math.abs
import kotlin.math.min

/**
 * Loading is checked first, so the chart stays hidden while loading is true even if bars already
 * holds data. NetBarChart is reached only with a non-empty list, and its per-slot division relies
 * on that.
 */
@Composable
fun NetBarChartCard(
    title: String,
    bars: List<NetBar>,
    loading: Boolean,
    emptyText: String,
    modifier: Modifier = Modifier,
    minSlotWidth: Dp = 72.dp,
) {
    val tokens = LocalWriterColors.current
    AppCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The legend dots use the same tokens as the bars: chartPositive for chapter bars,
                // chartSecondary for related bars, and chartNegative with chartNegativeBorder for
                // any negative bar.
                LegendDot(tokens.chartPositive, "章节")
                Spacer(Modifier.width(10.dp))
                LegendDot(tokens.chartSecondary, "相关")
                Spacer(Modifier.width(10.dp))
                LegendDot(tokens.chartNegative, "负数", tokens.chartNegativeBorder)
            }
            Text(
                "章节、相关净增都向上；负数向下（浅灰 + 描边）",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(12.dp))
            when {
                loading -> Text(
                    "正在统计…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                bars.isEmpty() -> Text(
                    emptyText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> NetBarChart(title, bars, minSlotWidth)
            }
        }
    }
}

@Composable
private fun LegendDot(color: Color, label: String, borderColor: Color? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clipping before the background makes the fill round, and the optional border is drawn
        // afterwards on the same circle outline.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color)
                .then(if (borderColor != null) Modifier.border(1.dp, borderColor, CircleShape) else Modifier),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun NetBarChart(title: String, bars: List<NetBar>, minSlotWidth: Dp) {
    // chartMax is recomputed only when bars changes, and barFraction scales every value in the
    // chart against it.
    val chartMax = remember(bars) { chartMaxMagnitude(bars) }
    val scroll = rememberScrollState()
    val textMeasurer = rememberTextMeasurer()
    val tokens = LocalWriterColors.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Slots share the available width evenly but never go below minSlotWidth. For example,
        // 360dp over 3 bars gives 120dp each, while 10 bars would give 36dp, which is raised to
        // 72dp and makes a 720dp chart that scrolls horizontally.
        val slotWidth = maxOf(minSlotWidth, maxWidth / bars.size)
        val chartWidth = slotWidth * bars.size

        Column(
            Modifier
                .horizontalScroll(scroll)
                .width(chartWidth),
        ) {
            Canvas(
                Modifier
                    .width(chartWidth)
                    .height(180.dp)
                    .semantics { contentDescription = "$title 柱状图，共 ${bars.size} 组" },
            ) {
                // Positive bars grow up from the vertical middle and negative ones grow down, and
                // maxLength keeps 16dp free at each end for value labels.
                val chartHeight = size.height
                val baselineY = chartHeight / 2f
                val maxLength = chartHeight / 2f - 16.dp.toPx()
                val slotPx = size.width / bars.size.toFloat()
                // Each bar takes 24% of the slot, capped at 20dp, so a 72px slot gives 17.28px
                // bars.
                val preferredBarW = minOf(slotPx * (0.48f / 2f), 20.dp.toPx())
                // The negative gap moves each bar 0.25dp past the slot centre toward its
                // neighbour, so the pair overlaps by half a dp instead of leaving a seam.
                val gapPx = -0.5.dp.toPx()
                val corner = 3.dp.toPx()
                val operatorGap = 6.dp.toPx()
                val slotPadding = 4.dp.toPx()

                bars.forEachIndexed { index, pair ->
                    val centerX = index * slotPx + slotPx / 2f
                    val halfBar = preferredBarW / 2f
                    // Centers of the chapter (left) and related (right) bars within the slot.
                    val chCenterX = centerX - gapPx / 2f - halfBar
                    val rlCenterX = gapPx / 2f + centerX + halfBar
                    val chStart = chCenterX - halfBar
                    val chEnd = chCenterX + halfBar
                    val rlStart = rlCenterX - halfBar
                    val rlEnd = rlCenterX + halfBar
                    val chFraction = barFraction(pair.chapterNet, chartMax)
                    val chH = abs(chFraction) * maxLength

                    // Only the outer corner is rounded: the left one for the chapter bar and the
                    // right one for the related bar. A fraction of exactly zero draws nothing but
                    // still counts as non-negative when its label is placed.
                    if (chH > 0f) {
                        drawNetBar(
                            left = chStart,
                            right = chEnd,
                            baselineY = baselineY,
                            valueY = if (chFraction >= 0f) baselineY - chH else baselineY + chH,
                            color = if (chFraction < 0f) tokens.chartNegative else tokens.chartPositive,
                            roundLeft = true,
                            roundRight = false,
                            cornerRadius = corner,
                            borderColor = if (chFraction < 0f) tokens.chartNegativeBorder else null,
                        )
                    }
                    val rlFraction = barFraction(pair.relatedNet, chartMax)
                    val rlH = abs(rlFraction) * maxLength
                    if (rlH > 0f) {
                        drawNetBar(
                            left = rlStart,
                            right = rlEnd,
                            baselineY = baselineY,
                            valueY = if (rlFraction >= 0f) baselineY - rlH else baselineY + rlH,
                            color = if (rlFraction < 0f) tokens.chartNegative else tokens.chartSecondary,
                            roundLeft = false,
                            roundRight = true,
                            cornerRadius = corner,
                            borderColor = if (rlFraction < 0f) tokens.chartNegativeBorder else null,
                        )
                    }

                    // When both values are zero, a single "0" sits just above the baseline at the
                    // slot centre instead of two labels.
                    if (pair.chapterNet == 0L && pair.relatedNet == 0L) {
                        val zeroText = measureValueLabel(textMeasurer, "0", tokens.chartLabel, slotPx)
                        drawMeasuredValueLabel(zeroText, centerX, baselineY - 3.dp.toPx(), above = true)
                    } else {
                        val chText = measureValueLabel(textMeasurer, formatSignedDailyWords(pair.chapterNet), tokens.chartLabel, slotPx)
                        val rlText = measureValueLabel(textMeasurer, formatSignedDailyWords(pair.relatedNet), tokens.chartLabel, slotPx)
                        // Labels start 6dp outward from their bar centres. When both values share
                        // a sign, the labels stand on the same side of the baseline, so they are
                        // pushed apart evenly until their half-widths plus 4dp fit. For example,
                        // centres 29.28px apart with 30px and 24px labels need 31px, so each label
                        // moves out 0.86px. Opposite signs put one label above and one below, so
                        // no push is needed.
                        var chCenter = chCenterX - operatorGap
                        var rlCenter = rlCenterX + operatorGap
                        val sameSign = (chFraction >= 0f) == (rlFraction >= 0f)
                        val needed = chText.size.width / 2f + rlText.size.width / 2f + slotPadding
                        val available = rlCenter - chCenter
                        if (sameSign && needed > available) {
                            val stretch = (needed - available) / 2f
                            chCenter -= stretch
                            rlCenter += stretch
                        }
                        drawMeasuredValueLabel(chText, chCenter, if (chFraction >= 0f) baselineY - chH - 3.dp.toPx() else baselineY + chH + 3.dp.toPx(), above = chFraction >= 0f)
                        drawMeasuredValueLabel(rlText, rlCenter, if (rlFraction >= 0f) baselineY - rlH - 3.dp.toPx() else baselineY + rlH + 3.dp.toPx(), above = rlFraction >= 0f)
                    }
                }

                // The baseline is drawn after the bars, so it lies over their baseline edges.
                drawLine(
                    color = tokens.chartGrid,
                    start = Offset(0f, baselineY),
                    end = Offset(size.width, baselineY),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            // The canvas width equals slotWidth times the bar count, so each label box lines up
            // with its canvas slot, and its text is cut to one line with an ellipsis.
            Row(Modifier.width(chartWidth), verticalAlignment = Alignment.Top) {
                bars.forEach { b ->
                    Box(
                        Modifier
                            .width(slotWidth)
                            .padding(top = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            b.label,
                            color = tokens.chartLabel,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fills a bar from baselineY to valueY and rounds only the flagged corners at the far end. When
 * borderColor is given, it strokes the same closed path, so the border also runs along the
 * baseline edge.
 */
private fun DrawScope.drawNetBar(
    left: Float,
    right: Float,
    baselineY: Float,
    valueY: Float,
    color: Color,
    roundLeft: Boolean,
    roundRight: Boolean,
    cornerRadius: Float,
    borderColor: Color? = null,
) {
    val barHeight = abs(valueY - baselineY)
    if (barHeight <= 0f) return

    // The radius is limited to half the bar width and to the bar height. A 2px-tall bar with a 3px
    // radius therefore gets 2px corners, and the curves never cross the baseline.
    val r = min(cornerRadius, (right - left) / 2f).coerceAtMost(barHeight)

    val path = Path()
    // Screen y grows downward, so a valueY above the baseline means a positive bar.
    if (valueY < baselineY) {
        // 正值：沿基准线贴齐，底边矩形、上边圆角。
        path.moveTo(left, baselineY)
        path.lineTo(left, valueY + r)
        if (roundLeft) {
            // The quadratic curve uses the square corner as its control point, which gives a
            // rounded corner of radius r.
            path.quadraticBezierTo(left, valueY, left + r, valueY)
        } else {
            path.lineTo(left, valueY)
        }
        path.lineTo(if (roundRight) right - r else right, valueY)
        if (roundRight) {
            path.quadraticBezierTo(right, valueY, right, valueY + r)
        } else {
            path.lineTo(right, valueY)
        }
        path.lineTo(right, baselineY)
    } else {
        // 负值：顶边矩形、下边圆角。
        path.moveTo(left, baselineY)
        path.lineTo(left, valueY - r)
        if (roundLeft) {
            path.quadraticBezierTo(left, valueY, left + r, valueY)
        } else {
            path.lineTo(left, valueY)
        }
        path.lineTo(if (roundRight) right - r else right, valueY)
        if (roundRight) {
            path.quadraticBezierTo(right, valueY, right, valueY - r)
        } else {
            path.lineTo(right, valueY)
        }
        path.lineTo(right, baselineY)
    }
    path.close()
    drawPath(path, color)
    borderColor?.let {
        drawPath(path, it, style = Stroke(width = 1.dp.toPx()))
    }
}

/**
 * Measures a 10sp single-line label no wider than the slot, with at least 1px so the constraint
 * stays positive. Because the slot is a share of the canvas, a measured label is never wider than
 * the canvas, which the clamp in drawMeasuredValueLabel needs.
 */
private fun measureValueLabel(
    textMeasurer: TextMeasurer,
    text: String,
    color: Color,
    slotWidth: Float,
) = textMeasurer.measure(
    text = AnnotatedString(text),
    style = TextStyle(color = color, fontSize = 10.sp),
    maxLines = 1,
    constraints = Constraints(maxWidth = slotWidth.toInt().coerceAtLeast(1)),
)

private fun DrawScope.drawMeasuredValueLabel(
    layout: TextLayoutResult,
    centerX: Float,
    anchorY: Float,
    above: Boolean,
) {
    val textWidth = layout.size.width.toFloat()
    val textHeight = layout.size.height.toFloat()
    // coerceIn needs textWidth to be no larger than the canvas width, and the slot-width limit in
    // measureValueLabel ensures this. A label near the first or last slot is shifted inward
    // instead of being clipped.
    val left = (centerX - textWidth / 2f).coerceIn(0f, size.width - textWidth)
    // Labels above the anchor end at it and are floored at the canvas top. Labels below start at
    // it and are capped so their bottom stays inside the canvas.
    val top = if (above) (anchorY - textHeight).coerceAtLeast(0f) else anchorY.coerceAtMost(size.height - textHeight)
    drawText(layout, topLeft = Offset(left, top))
}
