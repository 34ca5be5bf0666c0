/*
 * Publishes today's net word totals and per-book words as two state flows. refreshToday runs from
 * init and resubscribes only when the date string differs from currentDate. When it does, it
 * cancels the old job, resets both flows, and then collects the repository's two daily flows
 * combined. Each combined emission is turned into totals by buildTodayWords.
 */
package com.teldera.app.ui.stats

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.DailyKindWords
import com.teldera.app.data.db.TodayBookWords
import com.teldera.app.data.db.entity.ChapterEntity
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** 今日统计：今日净增词数 + 按书词数分解 */
class TodayStatsViewModel(
    private val repository: WriterRepository,
) : ViewModel() {

    private val _todayWords = MutableStateFlow(TodayWords())
    val todayWords: StateFlow<TodayWords> = _todayWords.asStateFlow()

    private val _todayBookWords = MutableStateFlow<List<TodayBookWords>>(emptyList())
    val todayBookWords: StateFlow<List<TodayBookWords>> = _todayBookWords.asStateFlow()

    private var currentDate: String? = null
    private var job: Job? = null

    init {
        refreshToday()
    }

    /** 若系统日期已变更，重新订阅今日词数与按书词数。 */
    fun refreshToday() {
        // This is an ISO date in the system default zone, and the same string is the key for both
        // repository queries.
        val today = LocalDate.now().toString()
        if (today == currentDate) return
        currentDate = today
        // Cancel first so the previous day's collection cannot overwrite the new day's values.
        job?.cancel()
        // The default TodayWords has loading set to true, so the UI shows a loading state rather
        // than the previous day's totals.
        _todayWords.value = TodayWords()
        _todayBookWords.value = emptyList()
        job = viewModelScope.launch {
            combine(
                repository.observeDailyWords(today),
                repository.observeBookWordsForDay(today),
            ) { dailyList, bookWords ->
                dailyList to bookWords
            }
                .catch { error ->
                    Log.e("TodayStatsViewModel", "观察今日统计失败 date=$today", error)
                    // catch ends the flow, so after an error nothing updates again until the date
                    // changes.
                    _todayWords.value = TodayWords(loading = false)
                    _todayBookWords.value = emptyList()
                }
                .collect { (dailyList, bookWords) ->
                    _todayWords.value = buildTodayWords(dailyList)
                    _todayBookWords.value = bookWords
                }
        }
    }

    // kind 0 = 正文，kind 1 = 关联正文
    private fun buildTodayWords(dailyList: List<DailyKindWords>): TodayWords {
        // A missing kind counts as 0; for example, chapter 1200 and related -300 give a total of
        // 900.
        val chapter = dailyList.find { it.kind == ChapterEntity.KIND_CHAPTER }?.net ?: 0L
        val related = dailyList.find { it.kind == ChapterEntity.KIND_RELATED }?.net ?: 0L
        return TodayWords(total = chapter + related, chapter = chapter, related = related, loading = false)
    }
}
