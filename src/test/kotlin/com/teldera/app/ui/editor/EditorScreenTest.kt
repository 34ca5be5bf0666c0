/*
 * Robolectric Compose tests for the editor screen, run against a TestRepo database. open() creates
 * a book with numbered chapters and an optional related item. It then hosts EditorScreen under a
 * swappable ViewModelStoreOwner and a result registry that answers every picker with `picked`. The
 * `screen` state lets a test close the editor, switch to today's stats, or reopen it with a fresh
 * store. Helpers read the body field's semantics for its text, layout and selection, and fake the
 * IME insets. waitFor advances the main looper 100 ms per poll so delayed autosaves fire. Tests
 * assert on the repository, on global preference objects set through the menus, and on toasts.
 */
package com.teldera.app.ui.editor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import androidx.core.app.ActivityOptionsCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.data.InputAssistPreferences
import com.teldera.app.data.ReaderModePreferences
import com.teldera.app.ui.stats.TodayStatsScreen
import com.teldera.app.ui.theme.AppFont
import com.teldera.app.ui.theme.BodyThemeChoice
import com.teldera.app.ui.theme.FontPreferences
import com.teldera.app.ui.theme.ThemePreferences
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.teldera.app.util.TestRepo
import com.teldera.app.util.waitForText

@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val testRepo = TestRepo(context)
    /**
     * The raw database lets the load-error test rename tables underneath the repository.
     */
    private val db = testRepo.db
    private val repo = testRepo.repo
    /**
     * Compose state choosing what setContent shows: "editor" or "stats". Any other value, such as
     * "closed" set by onBack, shows nothing.
     */
    private var screen by mutableStateOf("editor")
    /**
     * Compose state, so assigning a new owner() gives the reopened editor a fresh ViewModelStore.
     * Its text must then come from the repository, not from a kept view model.
     */
    private var store by mutableStateOf(owner())
    /**
     * Returned as the result data of every launched picker; read at launch time.
     */
    private var picked: Uri? = null
    private var searches = 0
    private lateinit var bookId: String
    /**
     * Chapter ids in the order of open()'s bodies; the editor opens on ids[0].
     */
    private lateinit var ids: List<String>

    /**
     * Each call makes a new, empty ViewModelStore.
     */
    private fun owner() = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }

    /** Opens the editor on a new book holding [bodies] as chapters (and [related] as related items). */
    private fun open(vararg bodies: String, related: String? = null) {
        // Body i becomes chapter 第{i+1}章, saved with its text length as the count. The related
        // item, if given, is created with kind 1.
        runBlocking {
            bookId = repo.createBook("长夜")
            ids = bodies.mapIndexed { i, text ->
                repo.createChapter(bookId, "第${i + 1}章").id.also { repo.saveChapter(it, text, text.length.toLong()) }
            }
            related?.let { repo.createChapter(bookId, it, 1) }
        }
        val results = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, Activity.RESULT_OK, Intent().setData(picked))
                }
            }
        }
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides store, LocalActivityResultRegistryOwner provides results) {
                when (screen) {
                    "editor" -> EditorScreen(repo, bookId, ids[0], onBack = { screen = "closed" }, onSearch = { searches++ }, onStats = { screen = "stats" })
                    "stats" -> TodayStatsScreen(repo, onBack = {})
                }
            }
        }
        // fetchSemanticsNode throws until the body node exists, so failures count as not ready.
        waitFor { runCatching { body().text == bodies[0] }.getOrDefault(false) }
    }

    /**
     * Each poll advances the main looper by 100 ms of fake time, so delayed work like autosave
     * runs without real waiting. The wait gives up after 5 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    /**
     * Tries to scroll the node into view first. The scroll is ignored when the node has no
     * scrollable parent.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /** Robolectric shows no keyboard: hand the screen IME insets [height] pixels high. */
    private fun showKeyboard(height: Int) = rule.runOnUiThread {
        // The content view's first child is the Compose host, which receives the insets.
        val view = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        ViewCompat.dispatchApplyWindowInsets(
            view,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build(),
        )
    }
    /**
     * Opens the chapter sheet, scrolls its list to the entry and taps it.
     */
    private fun chapterList(pick: String) {
        rule.onNodeWithContentDescription("章节与相关").performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(pick))
        click(pick)
        // The sheet hides, then leaves.
        waitFor { rule.onAllNodesWithText("相关").fetchSemanticsNodes().isEmpty() }
    }
    /**
     * The menu item is then found by text and scrolled into view if needed.
     */
    private fun menu(action: String) { rule.onNodeWithContentDescription("更多").performClick(); click(action) }
    private fun bodyNode(): SemanticsNodeInteraction = rule.onNodeWithContentDescription("正文")
    /**
     * The body's text as an AnnotatedString, so tests can read both its text and its span styles.
     */
    private fun body() = bodyNode().fetchSemanticsNode().config[SemanticsProperties.EditableText]
    private fun content(id: String) = runBlocking { repo.content(id) }
    private fun chapters(kind: Int) = runBlocking { repo.observeChapters(bookId, kind).first() }

    @Test
    fun typingAutosavesCountsWordsAndReopens() {
        open("")
        bodyNode().performTextInput("春眠不觉晓")
        // Five characters typed give a count of 5.
        rule.waitForText("5 字")
        waitFor { content(ids[0]) == "春眠不觉晓" }
        waitFor { rule.onAllNodesWithText("已保存", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Daily words are keyed by today's ISO date, and the day's net must equal the 5 characters
        // typed.
        val today = runBlocking { repo.observeDailyWords(LocalDate.now().toString()).first() }
        assertEquals(5L, today.sumOf { it.net })
        // Back flushes at once: no wait for the autosave delay.
        bodyNode().performTextInput("处处")
        rule.onNodeWithContentDescription("返回").performClick()
        // onBack sets screen to "closed" at once, so nothing is composed until the test reopens
        // it.
        assertEquals("closed", screen)
        waitFor { content(ids[0]) == "春眠不觉晓处处" }
        // Fresh store before reopening: the body must be reloaded from the saved content.
        store = owner()
        screen = "editor"
        waitFor { runCatching { body().text == "春眠不觉晓处处" }.getOrDefault(false) }
        // The stats screen lists the book written in today, by its title.
        menu("今日统计")
        rule.waitForText("长夜")
    }

    @Test
    fun loadErrorOffersRetry() {
        // Renaming the chapters table makes the repository's chapter queries fail, which drives
        // the load error.
        val raw = db.openHelper.writableDatabase
        runBlocking { bookId = repo.createBook("长夜") }
        raw.execSQL("ALTER TABLE chapters RENAME TO hidden")
        ids = listOf("x")
        // With no chapter id the editor starts from the book alone; after retry it shows the
        // book's only chapter.
        rule.setContent { EditorScreen(repo, bookId, null, onBack = {}, onSearch = {}, onStats = {}) }
        rule.waitForText("重试")
        raw.execSQL("ALTER TABLE hidden RENAME TO chapters")
        runBlocking { repo.createChapter(bookId, "第1章").id.also { repo.saveChapter(it, "回来了", 3) } }
        click("重试")
        waitFor { runCatching { body().text == "回来了" }.getOrDefault(false) }
        // A failed autosave is told once by a toast.
        raw.execSQL("ALTER TABLE chapters RENAME TO hidden")
        // Typing starts an autosave into the missing table, which fails.
        bodyNode().performTextInput("！")
        waitFor { ShadowToast.getTextOfLatestToast() == "自动保存失败，请检查存储空间或稍后重试" }
    }

    @Test
    fun switchesAddsAndRenamesChapters() {
        open("甲", "乙", related = "人物")
        chapterList("第2章")
        waitFor { body().text == "乙" }
        chapterList("人物")
        waitFor { body().text == "" }
        // Computed before the item is made: with one related item already present, the new one
        // expects 相关 2.
        val title = "相关 ${chapters(1).size + 1}"
        chapterList("新建相关")
        rule.waitForText(title)
        menu("修改标题")
        // The title field is picked by holding the current title, in case other text fields are on
        // screen.
        rule.onNode(hasSetTextAction() and hasText(title)).performTextReplacement("线索")
        click("保存")
        waitFor { chapters(1).any { it.title == "线索" } }
    }

    @Test
    fun addsTheFirstChapterOfAnEmptyBook() {
        runBlocking { bookId = repo.createBook("空书") }
        rule.setContent { EditorScreen(repo, bookId, null, onBack = {}, onSearch = {}, onStats = {}) }
        // The editor shows an empty-book prompt instead of a body.
        rule.waitForText("这本书还没有章节")
        rule.onNodeWithContentDescription("章节与相关").performClick()
        click("新建章节")
        // The first chapter is titled 第 1 章, with spaces, unlike the titles open() gives.
        waitFor { chapters(0).map { it.title } == listOf("第 1 章") }
    }

    @Test
    fun keyboardOpeningScrollsTheCaretIntoView() {
        // Sixty lines, so the body is taller than the viewport.
        open((1..60).joinToString("\n") { "第${it}行" })
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the body's current text layout.
        bodyNode().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val scroller = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Height in pixels of the scrolling container, taken as the visible viewport.
        val viewport = scroller.fetchSemanticsNode().size.height
        // A caret in the upper half: in view now, under a keyboard three quarters high.
        val line = (0 until layouts[0].lineCount).last { layouts[0].getLineBottom(it) < viewport / 2 }
        bodyNode().performSemanticsAction(SemanticsActions.RequestFocus)
        // Puts the caret at the end of the chosen line. For a 1000-pixel viewport, a line ending
        // above 500 is visible now, but a 750-pixel keyboard leaves only the top 250 pixels, so
        // the editor must scroll.
        bodyNode().performTextInputSelection(TextRange(layouts[0].getLineEnd(line)))
        // Reads the current scroll offset from the axis range, on an idle UI thread.
        val scroll = { rule.runOnIdle { scroller.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() } }
        val before = scroll()
        showKeyboard(viewport * 3 / 4)
        waitFor { scroll() > before }
    }

    @Test
    fun findsMatchesAndReplacesAll() {
        open("猫和猫和狗")
        menu("查找")
        rule.onNodeWithText("查找内容").performTextInput("猫")
        // The counter shows the current match of 2 matches.
        rule.waitForText("1/2")
        // Two matches, the current one styled once more on top.
        assertEquals(3, body().spanStyles.count { it.item.background.alpha > 0f })
        rule.onNodeWithContentDescription("下一个").performClick()
        rule.waitForText("2/2")
        // The second 猫 sits at index 2 of 猫和猫和狗, so the selection is 2 to 3.
        assertEquals(TextRange(2, 3), bodyNode().fetchSemanticsNode().config[SemanticsProperties.TextSelectionRange])
        rule.onNodeWithText("替换为").performTextInput("鱼")
        click("全部替换")
        // Both matches are replaced in the stored content and on screen.
        waitFor { content(ids[0]) == "鱼和鱼和狗" && body().text == "鱼和鱼和狗" }
    }

    @Test
    fun typesettingIndentsAndSpacesParagraphs() {
        open("一\n二")
        menu("排版")
        click("空一行")
        click("应用到本章")
        // Each paragraph gets two ideographic spaces, U+3000, in front, and paragraphs are joined
        // by a blank line.
        waitFor { content(ids[0]) == "\u3000\u3000一\n\n\u3000\u3000二" }
    }

    @Test
    fun fontSheetSetsBodyFontSizeAndLineHeight() {
        open("字")
        // Read before the change, since these preferences are global and may already hold other
        // values.
        val size = FontPreferences.bodyFontSize.value
        val line = FontPreferences.bodyLineHeight.value
        menu("字体")
        click("字体")
        click("思源宋体")
        click("字号")
        click("+")
        click("完成")
        click("行高")
        click("+")
        click("完成")
        assertEquals(AppFont.SERIF, FontPreferences.bodyFont.value)
        val layouts = mutableListOf<TextLayoutResult>()
        bodyNode().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val style = layouts.single().layoutInput.style
        // Each + raises the size and the line height by 1 sp, and the body's layout must use the
        // new values and font.
        assertEquals((size + 1).sp, style.fontSize)
        assertEquals((line + 1).sp, style.lineHeight)
        assertEquals(AppFont.SERIF.family, style.fontFamily)
    }

    @Test
    fun paletteSetsColoursLineGuideAndBackground() {
        open("字")
        menu("配色")
        // The guide is a toggle, so the check is against the value it held before.
        val guide = EditorPersonalization.lineGuide.value
        click("常驻行线")
        assertEquals(!guide, EditorPersonalization.lineGuide.value)
        rule.onNodeWithContentDescription("文字颜色 赭石").performScrollTo().performClick()
        assertEquals(0xFF7A4A2B.toInt(), EditorPersonalization.textColor.value)
        // Picking a text colour also switches the body theme to Custom.
        assertEquals(BodyThemeChoice.Custom, ThemePreferences.bodyTheme.value)
        val png = File(context.cacheDir, "bg.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // A 4×4 PNG in the cache, returned by the image picker.
        picked = Uri.fromFile(png)
        click("选择图片")
        waitFor { EditorPersonalization.backgroundImage.value != null }
        // The preference holds a path to a stored file, which removal must delete.
        val stored = File(EditorPersonalization.backgroundImage.value!!)
        assertTrue(stored.exists())
        click("移除底图")
        waitFor { EditorPersonalization.backgroundImage.value == null && !stored.exists() }
    }

    @Test
    fun inputAssistBarsInsertAndMoveSelection() {
        // Move selection starts off, so its bar button is hidden.
        InputAssistPreferences.setMoveSelectionEnabled(false)
        // The empty second chapter is the target of the later move.
        open("甲乙丙", "")
        bodyNode().performClick()
        bodyNode().performTextInputSelection(TextRange(1))
        // The assist bar shows with the keyboard; its ellipsis button inserts two U+2026
        // characters at the caret after 甲.
        showKeyboard(300)
        click("\u2026\u2026")
        waitFor { body().text == "甲\u2026\u2026乙丙" }
        // After 甲 and two ellipsis characters, 乙 is at index 3, so the range 3 to 4 selects it.
        bodyNode().performTextInputSelection(TextRange(3, 4))
        // The menu entry shares the button's label; the Button role tells the bar button apart.
        val moveButton = hasText("移动到……") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        rule.onNode(moveButton).assertDoesNotExist()
        menu("输入协助")
        click("移动到……")
        click("快捷输入标点符号")
        // The punctuation bar is switched off from the menu, so its slash key is gone.
        assertFalse(InputAssistPreferences.punctuationBarEnabled.value)
        rule.onNodeWithText("/").assertDoesNotExist()
        // Turned back on through the preference, which also leaves it on for later tests.
        InputAssistPreferences.setPunctuationBarEnabled(true)
        rule.onNode(moveButton).performClick()
        click("第2章")
        click("移动")
        // Moving sends 乙 to the second chapter and removes it from this one.
        waitFor { content(ids[1]) == "乙" && body().text == "甲\u2026\u2026丙" }
    }

    @Test
    fun exportsAndOpensBookSearch() {
        open("正文")
        menu("导出")
        rule.waitForText("导出 / 分享")
        click("取消")
        bodyNode().performTextInput("新")
        menu("书内搜索")
        waitFor { searches == 1 }
        // By the time search is opened, the typed character is stored, ahead of the old body.
        assertEquals("新正文", content(ids[0]))
        // Reader mode makes the body read-only.
        ReaderModePreferences.setEnabled(true)
        // getOrElseNullable gives null when the property is absent, so only an explicit false
        // passes.
        waitFor { bodyNode().fetchSemanticsNode().config.getOrElseNullable(SemanticsProperties.IsEditable) { null } == false }
        // The preference is global, so it is switched back off after the check.
        ReaderModePreferences.setEnabled(false)
    }
}
