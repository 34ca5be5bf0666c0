package com.teldera.app.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.theme.LocalWriterColors
import java.time.LocalDate
import java.time.YearMonth

// 本月写作日历卡片：标题行含月份前后切换（点月份文字回到当月）、加载提示、
// 月度副标题（本月写作天数 / 本月净增）与按日着色的月网格（周一起始，7 列）。
@Composable
fun WritingCalendarCard(
    month: YearMonth,
    days: List<DayWords>,
    today: LocalDate,
    selectedDate: LocalDate?,
    loading: Boolean,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onCurrentMonth: () -> Unit,
    onSelectDay: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    AppCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // 标题行：标题 + 月份前后切换（月份文字即回到当月的按钮）
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "写作日历",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onPreviousMonth) { BackArrowIcon() }
                // 月份文字可点击回到当月，并标为按钮角色。
                Text(
                    "${month.year} 年 ${month.monthValue} 月",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier
                        .clickable(role = Role.Button, onClick = onCurrentMonth)
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                )
                // The next-month arrow is enabled only while the shown month is before the current
                // month from the system clock via YearMonth.now(), not from the today parameter.
                // So, for example, browsing the current month leaves the arrow disabled.
                IconButton(onClick = onNextMonth, enabled = month.isBefore(YearMonth.now())) {
                    ForwardArrowIcon()
                }
            }
            // While loading, the whole body is replaced by the hint. The header row above stays
            // live, so the user can keep switching months during a load.
            if (loading) {
                // 加载期间以提示替代副标题与格子。
                Text(
                    text = "正在加载日历…",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            } else {
                // 副标题：本月写作天数与本月净增
                val monthDays = days.count { it.chapterNet != 0L || it.relatedNet != 0L }
                // The day count and the total use different rules. A day counts as written when
                // either net is nonzero, even if the two cancel out. The total adds both nets. For
                // example, days (+300, 0) and (−50, +20) give 2 days and a total of 270.
                val monthNetTotal = days.sumOf { it.chapterNet + it.relatedNet }
                Text(
                    text = "本月写作 $monthDays 天 · 本月净增 ${formatSignedDailyWords(monthNetTotal)} 字",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
                )

                // 星期行：固定周一起始
                Row(modifier = Modifier.fillMaxWidth()) {
                    // There are seven labels, each with weight 1f. They match the seven weighted
                    // cells or spacers in each week row, so the labels line up with the date
                    // columns.
                    for (label in WEEKDAY_LABELS) {
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))

                // This lookup is rebuilt only when the days list changes. If two entries share a
                // date, associateBy keeps the last one.
                val dayMap = remember(days) { days.associateBy { it.date } }
                // The grid is recomputed only when the month changes. Null entries are rendered
                // below as blank weighted spacers, so real dates stay in their weekday columns.
                val cells = remember(month) { monthGridCells(month) }
                // One shape instance is shared by every cell for both clipping and the border
                // outline.
                val dayShape = RoundedCornerShape(10.dp)
                Column {
                    for (week in cells.chunked(7)) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            for (cell in week) {
                                if (cell == null) {
                                    Spacer(Modifier.weight(1f))
                                } else {
                                    // A date with no entry in dayMap is drawn as a zero-net day,
                                    // meaning no fill and the "not written" description.
                                    val words = dayMap[cell]
                                    // A cell is enabled unless it is after today. The selected
                                    // flag is plain date equality, so it can only match a date
                                    // inside this grid.
                                    CalendarDayCell(
                                        date = cell,
                                        chapterNet = words?.chapterNet ?: 0L,
                                        relatedNet = words?.relatedNet ?: 0L,
                                        today = today,
                                        selected = cell == selectedDate,
                                        enabled = !cell.isAfter(today),
                                        shape = dayShape,
                                        onClick = { onSelectDay(cell) },
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                CalendarLegend()
                // 说明统计起点，解释更早月份为何没有数据。
                Spacer(Modifier.height(8.dp))
                Text(
                    "统计从本版本开始记录，更早的月份没有数据",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The tap hint appears only while no date is selected, and it disappears once a
                // day is picked.
                if (selectedDate == null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "点某一天查看当天明细",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * This is a RowScope extension so the cell can take weight(1f) and share the week row equally with
 * its siblings.
 */
@Composable
private fun RowScope.CalendarDayCell(
    date: LocalDate,
    chapterNet: Long,
    relatedNet: Long,
    today: LocalDate,
    selected: Boolean,
    enabled: Boolean,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
) {
    val net = chapterNet + relatedNet
    val level = calendarLevel(net)
    val scheme = MaterialTheme.colorScheme
    val writer = LocalWriterColors.current
    // The checks run in priority order. A future day is transparent even if it has data. A
    // negative day uses the negative fill. A zero day is transparent unless selected. Any other
    // level is blended from calendarEmpty toward chartPositive; for example, CALENDAR_LEVEL_LOW
    // sits 18% of the way.
    val background = when {
        !enabled -> Color.Transparent
        level == CALENDAR_LEVEL_NEGATIVE -> writer.calendarNegativeFill
        level == CALENDAR_LEVEL_NONE -> if (selected) scheme.surfaceVariant else Color.Transparent
        else -> lerp(writer.calendarEmpty, writer.chartPositive, levelFraction(level))
    }
    // On a blended fill, the text colour follows the fill's luminance, which runs from 0 to 1.
    // Fills above 0.5 get onSurface and darker ones get onPrimary, which keeps the day number
    // readable across the colour scale.
    val textColor = when {
        !enabled -> scheme.onSurfaceVariant.copy(alpha = 0.38f)
        level == CALENDAR_LEVEL_NONE -> scheme.onSurface
        level == CALENDAR_LEVEL_NEGATIVE -> scheme.onSurface
        background.luminance() > 0.5f -> scheme.onSurface
        else -> scheme.onPrimary
    }
    val isToday = date == today
    // Only one border is drawn. Selected wins over today, and today wins over negative, so a
    // selected today shows only the 2 dp onSurface ring.
    val border = when {
        selected -> 2.dp to scheme.onSurface
        isToday -> 1.dp to scheme.primary
        level == CALENDAR_LEVEL_NEGATIVE -> 1.dp to writer.calendarNegativeBorder
        else -> 0.dp to Color.Transparent
    }
    val description = dayDescription(date, net, enabled, isToday, selected)
    // Modifier order matters here. The weight is applied, then padding, then aspectRatio makes the
    // cell square. Clip comes before background so the fill is rounded. The border is added only
    // when its width is above zero. Merged semantics make the day number read as part of one
    // description.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .weight(1f)
            .padding(2.dp)
            .aspectRatio(1f)
            .clip(shape)
            .background(background)
            .then(if (border.first > 0.dp) Modifier.border(border.first, border.second, shape) else Modifier)
            // 未来日期不可点击。
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = description },
    ) {
        Text(
            text = date.dayOfMonth.toString(),
            style = MaterialTheme.typography.labelMedium,
            color = textColor,
        )
        // 负净增日：底部加一条短横标记。
        if (level == CALENDAR_LEVEL_NEGATIVE) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 3.dp)
                    .size(width = 8.dp, height = 1.5.dp)
                    .background(writer.calendarNegativeBorder),
            )
        }
    }
}

// 读屏描述：日期 + 净增（或状态）+ 今天/已选中。
private fun dayDescription(
    date: LocalDate,
    net: Long,
    enabled: Boolean,
    isToday: Boolean,
    selected: Boolean,
): String = buildString {
    // Example: 5 March with net 0, not today and not selected, gives the month and day followed by
    // the "not written" text.
    append("${date.monthValue} 月 ${date.dayOfMonth} 日")
    when {
        // The future-date check comes first, so a future day never announces a net value.
        !enabled -> append("，未来日期")
        // A negative net uses the signed formatter and a positive net uses formatDailyWords. Zero
        // gets its own status text instead of a number.
        net < 0 -> append("，净增 ${formatSignedDailyWords(net)} 字")
        net == 0L -> append("，未写作")
        else -> append("，净增 ${formatDailyWords(net)} 字")
    }
    if (isToday) append("，今天")
    if (selected) append("，已选中")
}

/**
 * The legend swatches use the same lerp and levelFraction as the cells. Because of that, each
 * swatch matches the fill of the level it stands for.
 */
@Composable
private fun CalendarLegend() {
    val scheme = MaterialTheme.colorScheme
    val writer = LocalWriterColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("少", style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
        Spacer(Modifier.size(4.dp))
        (CALENDAR_LEVEL_LOW..CALENDAR_LEVEL_TOP).forEach { level ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .size(14.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        lerp(writer.calendarEmpty, writer.chartPositive, levelFraction(level)),
                    ),
            )
        }
        Spacer(Modifier.size(4.dp))
        Text("多", style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
        // 负净增标记的图例样本，与格内标记同色。
        Spacer(Modifier.size(12.dp))
        // This sample has the same 8 × 1.5 dp size as the mark drawn inside negative cells.
        Box(
            modifier = Modifier
                .size(width = 8.dp, height = 1.5.dp)
                .background(writer.calendarNegativeBorder),
        )
        Spacer(Modifier.size(4.dp))
        Text("净增为负", style = MaterialTheme.typography.labelSmall, color = scheme.onSurfaceVariant)
    }
}

// 色阶档位对应的插值比例：最浅档也要和空日分得开。
private fun levelFraction(level: Int): Float = when (level) {
    // The fractions rise with the level. Any level other than LOW, MEDIUM or HIGH falls through to
    // 0.82. That includes CALENDAR_LEVEL_TOP, which the legend range reaches.
    CALENDAR_LEVEL_LOW -> 0.18f
    CALENDAR_LEVEL_MEDIUM -> 0.36f
    CALENDAR_LEVEL_HIGH -> 0.58f
    else -> 0.82f
}

// 周一至周日。
private val WEEKDAY_LABELS = listOf("一", "二", "三", "四", "五", "六", "日")

@Composable
private fun BackArrowIcon() {
    // The content descriptions label the arrow IconButtons for screen readers, since the icons
    // carry no text.
    Icon(painterResource(AppIcons.chevronLeft), contentDescription = "上个月")
}

@Composable
private fun ForwardArrowIcon() {
    Icon(painterResource(AppIcons.chevronRight), contentDescription = "下个月")
}
