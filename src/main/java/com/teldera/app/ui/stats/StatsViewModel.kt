/*
 * Holds the stats screen state as read-only StateFlows: a summary of all books, today's words by
 * kind and by book, the last RECENT_DAYS days, one month's calendar and the per-book words of one
 * selected day. Each stream, except the summary, is fed by a repository Flow collected in its own
 * viewModelScope job. Restarting a stream cancels the old job and resets its state before
 * collecting again, so values from the old query don't linger. init loads today and the current
 * month. Later calls to refreshToday reload only when the calendar date has changed, and may move
 * the calendar to the new month.
 */
package com.teldera.app.ui.stats

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.DailyKindWords
import com.teldera.app.data.db.DailyRangeWords
import com.teldera.app.data.db.TodayBookWords
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.ui.common.StatsOverview
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Number of recent days. */
const val RECENT_DAYS = 7

class StatsViewModel(
    private val repository: WriterRepository,
) : ViewModel() {
    /**
     * chapterWords counts only each book's totalWords, while totalWords also adds relatedWords.
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves.
     */
    val stats: StateFlow<StatsOverview> =
        repository.observeBooks()
            .map { books ->
                StatsOverview(
                    bookCount = books.size,
                    chapterWords = books.sumOf { it.totalWords },
                    totalWords = books.sumOf { it.totalWords + it.relatedWords },
                    loading = false,
                )
            }
            .catch { error ->
                Log.e(TAG, "观察统计概览失败", error)
                // After logging, this emits the default overview and the upstream ends, so later
                // book changes don't reach this collection.
                emit(StatsOverview())
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatsOverview())

    private val _todayWords = MutableStateFlow(TodayWords())
    val todayWords: StateFlow<TodayWords> = _todayWords.asStateFlow()

    private val _todayBookWords = MutableStateFlow<List<TodayBookWords>>(emptyList())
    val todayBookWords: StateFlow<List<TodayBookWords>> = _todayBookWords.asStateFlow()

    private val _recentDays = MutableStateFlow<List<DayWords>>(emptyList())
    val recentDays: StateFlow<List<DayWords>> = _recentDays.asStateFlow()

    private val _visibleMonth = MutableStateFlow(YearMonth.now())
    val visibleMonth: StateFlow<YearMonth> = _visibleMonth.asStateFlow()

    private val _calendarDays = MutableStateFlow<List<DayWords>>(emptyList())
    val calendarDays: StateFlow<List<DayWords>> = _calendarDays.asStateFlow()

    private val _calendarLoading = MutableStateFlow(true)
    val calendarLoading: StateFlow<Boolean> = _calendarLoading.asStateFlow()

    private val _selectedDate = MutableStateFlow<LocalDate?>(null)
    val selectedDate: StateFlow<LocalDate?> = _selectedDate.asStateFlow()

    private val _selectedDayBooks = MutableStateFlow<List<TodayBookWords>>(emptyList())
    val selectedDayBooks: StateFlow<List<TodayBookWords>> = _selectedDayBooks.asStateFlow()

    private val _selectedDayLoading = MutableStateFlow(false)
    val selectedDayLoading: StateFlow<Boolean> = _selectedDayLoading.asStateFlow()

    /**
     * This is the ISO date string from the last refresh. Because it starts as null, the first
     * refreshToday always loads.
     */
    private var currentDate: String? = null
    /**
     * This tracks the month that contains the last refreshed today, separately from _visibleMonth,
     * which the user can page away from.
     */
    private var currentMonth: YearMonth = _visibleMonth.value
    /**
     * The three jobs are kept so that starting a new query cancels the previous collector of the
     * same state.
     */
    private var todayJob: Job? = null
    private var calendarJob: Job? = null
    private var selectedDayJob: Job? = null

    init {
        refreshToday()
        loadMonth(_visibleMonth.value)
    }

    fun refreshToday() {
        val today = LocalDate.now()
        val date = today.toString()
        // Returning early on the same date keeps repeated calls from restarting the three today
        // flows.
        if (date == currentDate) return
        currentDate = date
        val todayMonth = YearMonth.from(today)
        val previousVisibleMonth = currentMonth
        currentMonth = todayMonth
        // Follow the new month only if the calendar was still showing the previous current month.
        if (todayMonth != previousVisibleMonth && _visibleMonth.value == previousVisibleMonth) {
            // changeMonth also clears any selected day and reloads the calendar.
            changeMonth(todayMonth)
        }
        // The old collector is cancelled before the state is reset, so it can't write yesterday's
        // values over the reset.
        todayJob?.cancel()
        // With RECENT_DAYS = 7, this goes back 6 days, so the range covers today plus the
        // six days before it.
        val rangeStart = today.minusDays((RECENT_DAYS - 1).toLong()).toString()
        _todayWords.value = TodayWords()
        _todayBookWords.value = emptyList()
        _recentDays.value = emptyList()
        todayJob = viewModelScope.launch {
            // combine waits until each of the three flows has emitted once, then emits again
            // whenever any of them changes.
            combine(
                repository.observeDailyWords(date),
                repository.observeBookWordsForDay(date),
                repository.observeDailyRange(rangeStart, date),
            ) { daily, booksForDay, range -> Triple(daily, booksForDay, range) }
                .catch { error ->
                    Log.e(TAG, "观察今日统计失败 date=$date", error)
                    // loading = false ends the loading state even though no data arrived.
                    _todayWords.value = TodayWords(loading = false)
                    _todayBookWords.value = emptyList()
                    _recentDays.value = emptyList()
                }
                .collect { (daily, booksForDay, range) ->
                    _todayWords.value = daily.buildTodayWords()
                    _todayBookWords.value = booksForDay
                    // Days with no row in the range still appear, with zero nets.
                    _recentDays.value = range.buildRecentDays(today)
                }
        }
    }

    /**
     * Paging backwards has no lower limit.
     */
    fun showPreviousMonth() = changeMonth(_visibleMonth.value.minusMonths(1))

    fun showNextMonth() {
        val next = _visibleMonth.value.plusMonths(1)
        // Months after the current month are ignored. For example, while the current month is
        // visible, showNextMonth does nothing.
        if (next.isAfter(YearMonth.now())) return
        changeMonth(next)
    }

    /**
     * This does nothing if the current month is already visible, because changeMonth checks for
     * equality.
     */
    fun showCurrentMonth() = changeMonth(YearMonth.now())

    fun selectDay(date: LocalDate) {
        // Future dates can't be selected.
        if (date.isAfter(LocalDate.now())) return
        // Selecting the date that is already selected toggles the selection off.
        if (_selectedDate.value == date) {
            clearSelectedDay()
            return
        }
        _selectedDate.value = date
        selectedDayJob?.cancel()
        _selectedDayBooks.value = emptyList()
        // Loading stays true until the first emission or an error.
        _selectedDayLoading.value = true
        selectedDayJob = viewModelScope.launch {
            repository.observeBookWordsForDay(date.toString())
                .catch { error ->
                    Log.e(TAG, "观察单日明细失败 date=$date", error)
                    _selectedDayBooks.value = emptyList()
                    _selectedDayLoading.value = false
                }
                .collect {
                    _selectedDayBooks.value = it
                    _selectedDayLoading.value = false
                }
        }
    }

    fun clearSelectedDay() {
        // Cancelling first stops an in-flight query from repopulating the cleared list.
        selectedDayJob?.cancel()
        _selectedDate.value = null
        _selectedDayBooks.value = emptyList()
        _selectedDayLoading.value = false
    }

    private fun changeMonth(month: YearMonth) {
        // Passing the same month keeps both the selection and the loaded days.
        if (month == _visibleMonth.value) return
        _visibleMonth.value = month
        // A selection never outlives a month change, so the selected date always lies in the
        // visible month.
        clearSelectedDay()
        loadMonth(month)
    }

    /**
     * init calls this directly because _visibleMonth already equals the month, which would make
     * changeMonth return early.
     */
    private fun loadMonth(month: YearMonth) {
        calendarJob?.cancel()
        _calendarLoading.value = true
        _calendarDays.value = emptyList()
        calendarJob = viewModelScope.launch {
            // The bounds are the month's first and last day as ISO date strings.
            repository.observeDailyRange(month.atDay(1).toString(), month.atEndOfMonth().toString())
                .catch { error ->
                    Log.e(TAG, "观察月历失败 month=$month", error)
                    _calendarDays.value = emptyList()
                    _calendarLoading.value = false
                }
                .collect { range ->
                    _calendarDays.value = range.buildCalendarDays(month)
                    _calendarLoading.value = false
                }
        }
    }

    /**
     * Only the first row of each kind is used, and a missing kind counts as 0. For example,
     * chapter 300 and related -50 give a total of 250.
     */
    private fun List<DailyKindWords>.buildTodayWords(): TodayWords {
        val chapter = firstOrNull { it.kind == ChapterEntity.KIND_CHAPTER }?.net ?: 0L
        val related = firstOrNull { it.kind == ChapterEntity.KIND_RELATED }?.net ?: 0L
        return TodayWords(
            total = chapter + related,
            chapter = chapter,
            related = related,
            loading = false,
        )
    }

    /**
     * The list runs oldest first. With RECENT_DAYS = 7, daysAgo goes 6 down to 0, so today is the
     * last entry.
     */
    private fun List<DailyRangeWords>.buildRecentDays(today: LocalDate): List<DayWords> {
        // Rows are keyed by their date string, so they only match if the repository uses
        // LocalDate.toString's ISO format. If dates repeat, the last row wins.
        val byDate = associateBy { it.date }
        return (0 until RECENT_DAYS).reversed().map { daysAgo ->
            val date = today.minusDays(daysAgo.toLong())
            val row = byDate[date.toString()]
            DayWords(
                date = date,
                chapterNet = row?.chapterNet ?: 0L,
                relatedNet = row?.relatedNet ?: 0L,
            )
        }
    }

    /**
     * This yields one entry per day of the month, such as 30 for April, filling days without a row
     * with zeros.
     */
    private fun List<DailyRangeWords>.buildCalendarDays(month: YearMonth): List<DayWords> {
        val byDate = associateBy { it.date }
        return (1..month.lengthOfMonth()).map { day ->
            val date = month.atDay(day)
            val row = byDate[date.toString()]
            DayWords(
                date = date,
                chapterNet = row?.chapterNet ?: 0L,
                relatedNet = row?.relatedNet ?: 0L,
            )
        }
    }

    private companion object {
        const val TAG = "StatsViewModel"
    }
}
