/*
 * Checks that the settings screens call their navigation callbacks and that choices survive a
 * simulated restart. Four singleton preference stores each map to a SharedPreferences file. Before
 * and after every test, resetStores clears each file and reloads its store. reload nulls the
 * store's private prefs field by reflection and calls ensureInit again, so values are read back
 * from disk as in a fresh process. click scrolls to a node, clicks it, waits for compose and then
 * advances the main looper by 100 ms so posted work settles.
 */
package com.teldera.app.ui.settings

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.data.ReaderModePreferences
import com.teldera.app.ui.theme.AppFont
import com.teldera.app.ui.theme.AppTheme
import com.teldera.app.ui.theme.BodyThemeChoice
import com.teldera.app.ui.theme.FontPreferences
import com.teldera.app.ui.theme.ThemePreferences
import com.teldera.app.util.PrivacySettings
import com.teldera.app.util.TestRepo
import com.teldera.app.util.waitForText
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The file names must match the ones the stores open, or clearing would leave old values
     * behind.
     */
    private val stores = mapOf(
        FontPreferences to "font_prefs", ThemePreferences to "theme_prefs",
        PrivacySettings to "privacy_prefs", ReaderModePreferences to "reader_mode_prefs",
    )

    /** Drops the store's loaded file and loads it again from this test's context, as a new process would. */
    private fun reload(store: Any) {
        // This depends on a declared field named prefs and a public ensureInit(Context). Renaming
        // either makes these tests fail at runtime rather than at compile time.
        store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }.set(store, null)
        store.javaClass.getMethod("ensureInit", Context::class.java).invoke(store, context)
    }

    private fun resetStores() = stores.forEach { (store, file) ->
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit()
        reload(store)
    }

    @Before fun setUp() = resetStores()
    @After fun tearDown() = resetStores()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun click(text: String, index: Int = 0) {
        // performScrollTo throws for nodes outside a scrollable container, so its failure is
        // ignored. index picks among repeated labels.
        rule.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
        idle()
    }
    /**
     * The looper is idled on each poll so dialogs and animations can finish closing.
     */
    private fun gone(text: String) = rule.waitUntil(5_000) {
        idle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun settingsRowsOpenTheirScreens() {
        val opened = mutableListOf<String>()
        rule.setContent {
            SettingsScreen(
                onBackup = { opened += "backup" }, onFontSettings = { opened += "font" },
                onThemeSettings = { opened += "theme" }, onReaderMode = { opened += "reader" },
                onPrivacy = { opened += "privacy" }, onPrivacyMode = { opened += "privacyMode" },
                onUsageGuide = { opened += "guide" }, onOcdFriendly = { opened += "ocd" },
            )
        }
        // The rows are clicked in the same order as the expected callback list.
        listOf("备份与恢复", "字体字号", "外观主题", "阅读器模式", "隐私说明", "界面隐私模式", "使用说明", "强迫症友好")
            .forEach { click(it) }
        assertEquals(listOf("backup", "font", "theme", "reader", "privacy", "privacyMode", "guide", "ocd"), opened)
    }

    @Test
    fun fontSettingsPickStepBoldResetAndKeep() {
        rule.setContent { FontSettingsScreen(onBack = {}) }
        // Per the assertions below, the first 字体 row sets the interface font and the second sets
        // the body font.
        click("字体", 0)
        click("思源宋体")
        click("字体", 1)
        click("思源黑体")
        click("字号", 0)
        // Ten presses run past the upper limit, so the button ends disabled and the size is saved
        // as 24, up from the default 16.
        repeat(10) { click("+") }
        rule.onNodeWithText("+").assertIsNotEnabled()
        click("完成")
        click("行高")
        repeat(10) { click("\u2212") }
        rule.onNodeWithText("\u2212").assertIsNotEnabled()
        click("完成")
        // Index 1 is the second 粗体 row, which the assertion ties to bodyBold.
        click("粗体", 1)
        reload(FontPreferences)
        assertEquals(AppFont.SERIF, FontPreferences.uiFont.value)
        assertEquals(AppFont.SANS, FontPreferences.bodyFont.value)
        assertEquals(24, FontPreferences.uiFontSize.value)
        assertEquals(20, FontPreferences.bodyLineHeight.value)
        assertTrue(FontPreferences.bodyBold.value)
        // The reset is expected to restore only the interface values, 16 and SYSTEM, while the
        // body font stays SANS.
        click("重置", 0)
        click("恢复默认")
        assertEquals(AppFont.SYSTEM, FontPreferences.uiFont.value)
        assertEquals(16, FontPreferences.uiFontSize.value)
        assertEquals(AppFont.SANS, FontPreferences.bodyFont.value)
    }

    @Test
    fun themeSettingsUiSplashBodyAreKept() {
        rule.setContent { ThemeSettingsScreen(onBack = {}) }
        // The clicks choose the NIGHT_INK interface theme, switch the splash animation off, then
        // open the body tab and choose WARM_PAPER.
        click("夜墨")
        click("开屏动画")
        click("正文")
        click("暖纸")
        reload(ThemePreferences)
        assertEquals(AppTheme.NIGHT_INK, ThemePreferences.uiTheme.value)
        assertEquals(false, ThemePreferences.splashAnimation.value)
        assertEquals(BodyThemeChoice.Paper(AppTheme.WARM_PAPER), ThemePreferences.bodyTheme.value)
    }

    @Test
    fun readerModeSwitchIsKept() {
        rule.setContent { ReaderModeScreen(onBack = {}) }
        // The screen has a single toggle. Each flip is reloaded from disk to prove it was saved.
        rule.onNode(isToggleable()).performClick()
        reload(ReaderModePreferences)
        assertTrue(ReaderModePreferences.enabled.value)
        rule.onNode(isToggleable()).performClick()
        reload(ReaderModePreferences)
        assertEquals(false, ReaderModePreferences.enabled.value)
    }

    @Test
    fun privacyModeSwitchesAreKept() {
        rule.setContent { PrivacyModeScreen(onBack = {}) }
        listOf("在最近任务中隐藏", "隐藏统计信息", "隐藏书籍信息").forEach { click(it) }
        // Toggling 隐藏统计信息 a second time leaves it off while the other two stay on.
        click("隐藏统计信息")
        reload(PrivacySettings)
        assertTrue(PrivacySettings.hideInRecents.value)
        assertEquals(false, PrivacySettings.hideStats.value)
        assertTrue(PrivacySettings.hideBookInfo.value)
    }

    @Test
    fun privacyAndUsageGuidePagesShowTheirSections() {
        // This state is written from the test thread, so changing page swaps the screen without
        // calling setContent again.
        var page by mutableStateOf("privacy")
        rule.setContent { if (page == "privacy") PrivacyScreen(onBack = {}) else UsageGuideScreen(onBack = {}) }
        listOf("作品保存在哪", "联网与数据收集", "权限都用在哪").forEach { rule.onNodeWithText(it).assertExists() }
        page = "guide"
        listOf("导入格式支持", "主界面", "按标签分类", "书籍详情页", "输入协助", "移动到……", "快捷输入标点符号")
            .forEach { rule.waitForText(it) }
        // Clicking the 主界面 image opens a view with a 关闭 control, and the wait then checks that
        // closing removes it.
        rule.onNodeWithContentDescription("主界面").performScrollTo().performClick()
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitUntil(5_000) { idle(); rule.onAllNodesWithText("关闭").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun deletedBookStatsSelectClearAndNothingSelected() {
        // The TestRepo is kept so the test and DeletedBookStatsScreen share one repository.
        val t = TestRepo(context)
        runBlocking {
            listOf("甲", "乙", "丙").forEach { title ->
                val id = t.repo.createBook(title)
                // Saving a count of 100 before deleting each book leaves statistics behind for the
                // deleted-books list.
                t.repo.saveChapter(t.repo.createChapter(id, "一").id, "字", 100)
                t.repo.deleteBook(id)
            }
        }
        var page by mutableStateOf("ocd")
        rule.setContent {
            if (page == "ocd") OcdFriendlyScreen(onBack = {}, onDeletedBookStats = { page = "deleted" })
            else DeletedBookStatsScreen(t.repo, onBack = {})
        }
        click("已删除书籍")
        rule.waitForText("丙")
        click("清理所选")
        // With nothing selected, 清理所选 must not open the confirmation dialog.
        assertTrue(rule.onAllNodesWithText("清理统计数据").fetchSemanticsNodes().isEmpty())
        click("甲")
        click("清理所选")
        click("清理")
        gone("甲")
        rule.onNodeWithText("乙").assertExists()
        // The label shows 已选 0 because clearing 甲 emptied the selection. Select-all then picks the
        // remaining 乙 and 丙.
        click("全选（已选 0）")
        click("清理所选")
        click("清理")
        rule.waitForText("没有已删除书籍的统计数据")
        // Besides the empty message, the repository itself must have no deleted-book stats left.
        assertTrue(runBlocking { t.repo.observeDeletedBooks().first() }.isEmpty())
    }
}
