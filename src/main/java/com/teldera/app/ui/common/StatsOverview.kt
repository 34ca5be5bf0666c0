/*
 * Shows a card with three equal-width statistics: work count, body word count and total word
 * count, separated by thin vertical dividers. While the overview is loading, each value shows a
 * dash. Each value measures its text and steps the font size down until it fits its column. Word
 * counts of ten thousand or more are shown in units of 万 with one decimal.
 */
package com.teldera.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The defaults describe the loading state, so a default-constructed instance renders three dashes
 * until counts arrive with loading set to false.
 */
data class StatsOverview(
    val bookCount: Int = 0,
    val chapterWords: Long = 0,
    val totalWords: Long = 0,
    val loading: Boolean = true
)

@Composable
fun StatsOverviewCard(
    overview: StatsOverview,
    modifier: Modifier = Modifier,
) {
    AppCard(
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatItem(
                "作品数",
                if (overview.loading) "—" else "${overview.bookCount} 部",
                Modifier.weight(1f), // 三个统计项均分总宽，数字长短不影响单项宽度
            )
            // Dividers are a fixed 1 dp wide and carry no weight, so the three weighted items
            // share the remaining width equally.
            StatDivider()
            StatItem(
                "正文总字数",
                if (overview.loading) "—" else formatWordCount(overview.chapterWords),
                Modifier.weight(1f),
            )
            StatDivider()
            StatItem(
                "总字数",
                if (overview.loading) "—" else formatWordCount(overview.totalWords),
                Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun StatDivider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(40.dp)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
}

@Composable
private fun StatItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        // Only the value is wrapped here, so maxWidth is the column width after the 4 dp side
        // padding, and that width is what the fitting uses.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val baseStyle = MaterialTheme.typography.titleLarge
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // maxWidth 是本列宽度；可用宽度再减去 1dp 边距
            val fittedSize = remember(value, maxWidth, baseStyle, density, measurer) {
                // The remember keys rerun the measuring loop whenever the text, column width, base
                // style, density or measurer changes.
                fitFontSize(measurer, value, baseStyle, with(density) { maxWidth.toPx() - 1.dp.toPx() })
            }
            // Drawn with the same style, single line and no wrapping as in the measurement, so the
            // fitted size matches what appears. Text still too wide at the minimum size is
            // clipped, because overflow is left at its default.
            Text(
                text = value,
                style = baseStyle.copy(fontSize = fittedSize.sp),
                color = MaterialTheme.colorScheme.onSurface,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/** 从基准字号起按 1sp 递减，直至单行文本宽度 <= [maxWidthPx]；到最小字号仍超宽则返回最小字号。 */
private fun fitFontSize(
    measurer: TextMeasurer,
    value: String,
    baseStyle: TextStyle,
    maxWidthPx: Float,
): Float {
    val baseSp = baseStyle.fontSize.value
    // If the theme's base size is already at or below 12sp, minSp equals it, the loop never runs
    // and the base size is returned without measuring.
    val minSp = minOf(baseSp, MIN_STAT_FONT_SIZE_SP)
    var size = baseSp
    // For example, with a 22sp base, sizes 22, 21 and 20 measure too wide and 19 fits, so 19 is
    // returned. A fractional size such as 12.5 steps to 11.5, leaves the loop and returns 12.
    while (size > minSp) {
        val measured = measurer.measure(
            text = AnnotatedString(value),
            style = baseStyle.copy(fontSize = size.sp),
            maxLines = 1,
            softWrap = false,
        )
        if (measured.size.width <= maxWidthPx) return size
        size -= 1f
    }
    // Reached only when no size above minSp fit. The minimum is returned without checking whether
    // it fits.
    return minSp
}

// 统计项过宽时的最小字号
private const val MIN_STAT_FONT_SIZE_SP = 12f

/** 格式化字数：达到一万显示为「x.x 万字」，否则「xxxx 字」。 */
private fun formatWordCount(words: Long): String {
    // The count is divided rather than truncated, and %.1f rounds: 15,560 gives 1.6 万字 and 99,999
    // gives 10.0 万字. The decimal separator follows the default locale. Anything under 10,000,
    // including negative counts, prints as a plain integer.
    return if (words >= 10_000) {
        "%.1f 万字".format(words / 10_000.0)
    } else {
        "$words 字"
    }
}
