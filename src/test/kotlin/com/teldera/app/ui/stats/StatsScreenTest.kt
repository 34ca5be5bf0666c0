/*
 * Drives StatsScreen under Robolectric over a fresh in-memory repository, checking the overview
 * totals, today's net words per book, the seven-day chart, the calendar's month paging and day
 * detail, and the privacy switch that hides it all. open() seeds two books through the repository,
 * writes two more stats rows straight through the DAO, and only then composes the screen. Several
 * values appear only after later composition passes. So each check first polls with waitText or
 * waitDescription, which advance the main looper between polls, and only then asserts exact nodes.
 */
package com.teldera.app.ui.stats

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.PrivacySettings
import com.teldera.app.util.TestRepo
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty in-memory
     * database.
     */
    private val t = TestRepo(ApplicationProvider.getApplicationContext())
    private val today = LocalDate.now()
    /**
     * The 10th of the previous month, so the calendar has to page back one month to show it.
     */
    private val earlier = YearMonth.now().minusMonths(1).atDay(10)

    /** 长夜: 1200 chapter + 300 related words today, 800 two days ago; 短歌: 400 net today, 2500 related last month. */
    private fun open() {
        runBlocking {
            val repo = t.repo
            val a = repo.createBook("长夜")
            repo.saveChapter(repo.createChapter(a, "第一章").id, "x", 1200)
            repo.saveChapter(repo.createChapter(a, "人物", kind = 1).id, "y", 300)
            val b = repo.createBook("短歌")
            val c = repo.createChapter(b, "一").id
            repo.saveChapter(c, "z", 500)
            repo.saveChapter(c, "zz", 400)
            // Goes through the DAO rather than saveChapter so these words land on dates other than
            // today.
            t.db.writingStatsDao().addWords(today.minusDays(2).toString(), a, 0, 800, 0)
            t.db.writingStatsDao().addWords(earlier.toString(), b, 1, 2500, 0)
        }
        rule.setContent { StatsScreen(t.repo) }
    }

    /**
     * PrivacySettings is switched without any context or instance, so the hidden flag is put back
     * after every test and does not carry into the next one.
     */
    @After fun tearDown() = PrivacySettings.setHideStats(false)

    private fun waitText(text: String) = rule.waitUntil(5_000) {
        // Advancing the looper by 50 ms on each poll lets posted and delayed work run; without it
        // the condition may never turn true before the 5 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitDescription(text: String) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodesWithContentDescription(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun overviewTab() = rule.onNodeWithText("总览").performClick()
    /**
     * Builds the prefix of a calendar cell's content description; 3 May, for example, gives "5 月 3
     * 日，".
     */
    private fun day(date: LocalDate) = "${date.monthValue} 月 ${date.dayOfMonth} 日，"

    @Test
    fun overviewCountsBooksChapterWordsAndRelatedOnce() {
        open()
        // The values sit in BoxWithConstraints, composed during layout: wait for each.
        listOf("2 部", "1600 字", "1900 字").forEach(::waitText)
    }

    @Test
    fun todayShowsNetWordsByBook() {
        open()
        // Today's total is 1200 + 300 for 长夜 plus 400 for 短歌, which makes 1900. Of this, chapters
        // give 1200 + 400 = 1600 and related items give 300.
        waitText("+1,900 字")
        rule.onNodeWithText("章节 +1,600").assertExists()
        rule.onNodeWithText("相关 +300").assertExists()
        // There is one bar group for each book that has words today.
        rule.onNodeWithContentDescription("今日各书净增 柱状图，共 2 组").assertExists()
        rule.onNodeWithText("长夜").assertExists()
        rule.onNodeWithText("短歌").assertExists()
    }

    @Test
    fun recentChartShowsSevenDays() {
        open()
        overviewTab()
        // The single() calls below fail if any of the seven day labels is missing or drawn twice.
        waitDescription("最近 7 天净增 柱状图，共 7 组")
        (0L..6L).map { today.minusDays(it) }.forEach { d ->
            rule.onAllNodesWithText("${d.monthValue}/${d.dayOfMonth}").fetchSemanticsNodes().single()
        }
    }

    @Test
    fun recentChartLeavesLoadingWhenTheQueryFails() {
        // Dropping the stats table makes the chart's query throw. The screen must then show its
        // empty message instead of staying in its loading state. No data is seeded in this test.
        t.db.openHelper.writableDatabase.execSQL("DROP TABLE writing_daily_stats")
        rule.setContent { StatsScreen(t.repo) }
        overviewTab()
        waitText("最近还没有修改记录")
    }

    @Test
    fun calendarPagesMonthsShowsADayAndHidesWhenAsked() {
        open()
        overviewTab()
        waitDescription(day(today))
        // Tapping today's cell opens its detail, which must show the same +1,900 as the today
        // view.
        rule.onNodeWithContentDescription(day(today), substring = true).performScrollTo().performClick()
        waitText("当日字数净增")
        rule.onNodeWithText("+1,900 字").assertExists()
        rule.onNodeWithContentDescription("上个月").performScrollTo().performClick()
        // Last month's cell carries the 2,500 words written straight into the stats table.
        waitDescription(day(earlier) + "净增 2,500 字")
        rule.onNodeWithContentDescription("下个月").performClick()
        waitDescription(day(today))
        rule.onNodeWithContentDescription("上个月").performClick()
        waitDescription(day(earlier))
        // Tapping the month title returns to the current month, so today's cell shows again.
        rule.onNodeWithText("${earlier.year} 年 ${earlier.monthValue} 月").performClick()
        waitDescription(day(today))
        // Turning on the hide flag while the screen is open must replace its content, so no 总字数
        // label remains.
        PrivacySettings.setHideStats(true)
        waitText("统计信息已隐藏")
        rule.onAllNodesWithText("总字数").fetchSemanticsNodes().isEmpty().let { check(it) }
    }
}
