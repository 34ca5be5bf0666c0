/*
 * Draws the statistics screen from a ViewModel built on the repository, whose state flows are
 * collected with lifecycle awareness and drawn into one scrollable column. A global privacy flag
 * swaps the whole body for a centered notice. Otherwise an overview card sits above filter chips
 * that switch between a today view and an overview view. The overview view has a seven-day bar
 * chart and a month calendar whose callbacks go back to the ViewModel, plus detail cards for the
 * selected day. Today's figures are refreshed on every resume, and the day selection is cleared
 * when the screen leaves composition.
 */
package com.teldera.app.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldera.app.data.WriterRepository
import com.teldera.app.ui.common.StatsOverviewCard
import com.teldera.app.util.PrivacySettings
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(
    repository: WriterRepository,
    modifier: Modifier = Modifier
) {
    // The initializer lambda runs only when the current ViewModelStoreOwner has no StatsViewModel
    // yet, so the repository passed on a later call is not used while the existing instance lives.
    val viewModel: StatsViewModel = viewModel { StatsViewModel(repository) }
    // collectAsStateWithLifecycle stops collecting below STARTED, so these values can be stale
    // after the screen comes back; the resume refresh below covers today's numbers.
    val stats by viewModel.stats.collectAsStateWithLifecycle()
    val todayWords by viewModel.todayWords.collectAsStateWithLifecycle()
    val todayBookWords by viewModel.todayBookWords.collectAsStateWithLifecycle()
    val recentDays by viewModel.recentDays.collectAsStateWithLifecycle()
    val visibleMonth by viewModel.visibleMonth.collectAsStateWithLifecycle()
    val calendarDays by viewModel.calendarDays.collectAsStateWithLifecycle()
    val calendarLoading by viewModel.calendarLoading.collectAsStateWithLifecycle()
    val selectedDate by viewModel.selectedDate.collectAsStateWithLifecycle()
    val selectedDayBooks by viewModel.selectedDayBooks.collectAsStateWithLifecycle()
    val selectedDayLoading by viewModel.selectedDayLoading.collectAsStateWithLifecycle()
    // The hide flag is read from a shared object rather than the ViewModel, so changing it
    // anywhere recomposes this screen at once.
    val hideStats by PrivacySettings.hideStats.collectAsStateWithLifecycle()

    // ON_RESUME fires on the first resume as well as on each return to the foreground, so today's
    // totals are reloaded both times.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refreshToday()
    }
    // The ViewModel outlives this composable, so without this dispose hook a selected day would
    // still be shown when the screen is opened again.
    DisposableEffect(Unit) {
        onDispose { viewModel.clearSelectedDay() }
    }

    // Only horizontal safe-drawing insets go into the content insets, so innerPadding carries the
    // top bar height and side insets but no bottom inset.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(title = { Text("统计") })
        },
        contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
    ) { innerPadding ->
        if (hideStats) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "统计信息已隐藏，可在「设置 → 界面隐私模式 → 隐藏统计信息」中关闭",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // In the column above, innerPadding is applied before verticalScroll, so the top bar
            // stays outside the scrolled area; the later 16/12 dp padding is inside it and scrolls
            // with the content.
            StatsOverviewCard(stats)
            Spacer(modifier = Modifier.height(12.dp))
            // Saved across configuration changes, but because it sits inside the non-hidden
            // branch, it is forgotten and falls back to TODAY when hideStats turns on and off
            // again.
            var selectedTab by rememberSaveable { mutableStateOf(StatsTab.TODAY) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips follow the enum's declaration order; weight 1f gives each chip an equal
                // share of the row, and the full-width centered label keeps the text centered
                // inside it.
                StatsTab.entries.forEach { tab ->
                    FilterChip(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        label = {
                            Text(
                                text = tab.label,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            when (selectedTab) {
                StatsTab.TODAY -> {
                    DayWordsCard(label = "今日字数净增", words = todayWords)
                    Spacer(modifier = Modifier.height(12.dp))
                    // The per-book list has no loading flag of its own, so it borrows the flag
                    // from todayWords.
                    NetBarChartCard(
                        title = "今日各书净增",
                        bars = todayBookWords.map { book ->
                            NetBar(
                                label = book.title,
                                chapterNet = book.chapterNet,
                                relatedNet = book.relatedNet
                            )
                        },
                        loading = todayWords.loading,
                        emptyText = "今天还没有修改记录"
                    )
                }
                StatsTab.OVERVIEW -> {
                    // The seven days load in the same job as todayWords, so its loading flag
                    // also ends when that job fails and leaves recentDays empty.
                    NetBarChartCard(
                        title = "最近 7 天净增",
                        bars = recentDays.map { words ->
                            NetBar(
                                label = formatDayLabel(words.date),
                                chapterNet = words.chapterNet,
                                relatedNet = words.relatedNet
                            )
                        },
                        loading = todayWords.loading,
                        emptyText = "最近还没有修改记录",
                        minSlotWidth = 42.dp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // today is read from the system clock and default zone on every recomposition,
                    // so the highlight moves if the date changes while the screen is open.
                    WritingCalendarCard(
                        month = visibleMonth,
                        days = calendarDays,
                        today = LocalDate.now(),
                        selectedDate = selectedDate,
                        loading = calendarLoading,
                        onPreviousMonth = viewModel::showPreviousMonth,
                        onNextMonth = viewModel::showNextMonth,
                        onCurrentMonth = viewModel::showCurrentMonth,
                        onSelectDay = viewModel::selectDay
                    )
                    // The selected date is matched only against the visible month's days. After
                    // switching months, or while the calendar is still loading, no match is found
                    // and the detail cards disappear while selectedDate itself stays set.
                    val selectedDay = selectedDate?.let { date ->
                        calendarDays.firstOrNull { day -> day.date == date }
                    }
                    if (selectedDate != null && selectedDay != null) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // The day card reuses TodayWords with a summed total, for example 300
                        // chapter plus 50 related gives 350, and loading false because the numbers
                        // are already in hand.
                        DayWordsCard(
                            label = "当日字数净增",
                            words = TodayWords(
                                total = selectedDay.chapterNet + selectedDay.relatedNet,
                                chapter = selectedDay.chapterNet,
                                related = selectedDay.relatedNet,
                                loading = false
                            )
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // The per-book breakdown for the chosen day arrives through its own flow,
                        // so this chart can show its loading state while the day card above is
                        // already filled.
                        NetBarChartCard(
                            title = "当日各书净增",
                            bars = selectedDayBooks.map { book ->
                                NetBar(
                                    label = book.title,
                                    chapterNet = book.chapterNet,
                                    relatedNet = book.relatedNet
                                )
                            },
                            loading = selectedDayLoading,
                            emptyText = "这一天没有修改记录"
                        )
                    }
                }
            }
        }
    }
}

/**
 * Produces month/day with no zero padding and no year, for example month 3 and day 5 give 3/5. It
 * is used for the seven-day chart labels, which get the wider 42 dp axis width.
 */
private fun formatDayLabel(date: LocalDate): String {
    return "${date.monthValue}/${date.dayOfMonth}"
}
