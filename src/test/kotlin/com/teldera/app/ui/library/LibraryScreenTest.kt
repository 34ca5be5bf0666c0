/*
 * Drives LibraryScreen under Robolectric with a real repository and a fake ActivityResultRegistry.
 * Document pickers and save targets answer at once with whatever the test put in result, so cover,
 * export and import flows run without leaving the activity. show hosts either the library or, for
 * sortable tests, LibrarySortScreen behind a remembered flag. book seeds the repository, and menu
 * and inDialog drive the overflow menu and its dialogs. tearDown resets PrivacySettings and
 * LibraryOrder because those are global objects that keep their values from one test to the next
 * in the same process.
 */
package com.teldera.app.ui.library

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.data.LibraryLayout
import com.teldera.app.data.LibraryOrder
import com.teldera.app.data.LibraryPrefs
import com.teldera.app.ui.sort.LibrarySortScreen
import com.teldera.app.util.PrivacySettings
import com.teldera.app.util.TestRepo
import com.teldera.app.util.resetFileProviderRoots
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val repo = TestRepo(ApplicationProvider.getApplicationContext()).repo
    private val context get() = rule.activity

    /** Every launcher gets [result] back at once; [inputs] records what was launched. */
    private var result: Any? = null
    private val inputs = mutableListOf<Any?>()
    /**
     * onLaunch records the input and dispatches result synchronously, cast unchecked to the
     * contract's output type. A test must set result to a type the launched contract expects, such
     * as a single Uri for the cover picker or a List<Uri> for the import picker. Otherwise the
     * failure surfaces where the screen reads the result.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            inputs += input
            @Suppress("UNCHECKED_CAST")
            dispatchResult(requestCode, result as O)
        }
    }
    /**
     * Provided through LocalActivityResultRegistryOwner in show, this makes launchers created
     * inside the screen register with the fake registry instead of the activity's own.
     */
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = registry
    }

    /**
     * Both settings are global, so without this reset a hidden-info flag or a saved order would
     * leak into later tests.
     */
    @After
    fun tearDown() {
        PrivacySettings.setHideBookInfo(false)
        LibraryOrder.setOrder(emptyList())
    }

    /**
     * The sort screen appears only when sortable is true and the screen's onReorder has set
     * sorting. Its onBack clears the flag and brings the library back with fresh composition.
     */
    private fun show(
        onBook: (String) -> Unit = {},
        onEditor: (String, String) -> Unit = { _, _ -> },
        sortable: Boolean = false,
    ) = rule.setContent {
        // This flag lives inside the composition, so each setContent starts unsorted.
        var sorting by remember { mutableStateOf(false) }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            MaterialTheme {
                if (sortable && sorting) LibrarySortScreen(repo, onBack = { sorting = false })
                else LibraryScreen(repo, onBook, onEditor, onReorder = { sorting = true })
            }
        }
    }

    /**
     * A chapter is created only for non-empty text, with the text length as the saved count. For
     * example, 一二三 gives 3, which the shelf shows as 3 字. Tags are set only when given. The book
     * id is returned.
     */
    private fun book(title: String, text: String = "", tags: String = ""): String = runBlocking {
        val id = repo.createBook(title)
        if (text.isNotEmpty()) repo.createChapter(id, "第一章").let { repo.saveChapter(it.id, text, text.length.toLong()) }
        if (tags.isNotEmpty()) repo.updateBookTags(id, tags)
        id
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The overflow menu is found by its 更多 description, then the item is clicked by its label.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Matching only inside a dialog avoids hitting the same title on a shelf card behind it.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun shelfGroupsByTagAndShowsStatsUntilHidden() {
        book("甲书", "一二三", tags = "悬疑")
        book("乙书")
        show()
        waitFor("甲书")
        rule.onNodeWithText("乙书").assertExists()
        // The tag shows as a group header and on the card.
        rule.onAllNodesWithText("悬疑").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onNodeWithText("3 字", substring = true).assertExists()
        // The setting is changed while the screen is composed, so the stats must disappear without
        // calling setContent again.
        PrivacySettings.setHideBookInfo(true)
        rule.waitForIdle()
        rule.onNodeWithText("3 字", substring = true).assertDoesNotExist()
        rule.onNodeWithText("甲书").assertExists()
    }

    @Test
    fun layoutSwitchIsKept() {
        book("甲书")
        show()
        menu("列表显示")
        waitFor("甲书")
        // The choice is written to LibraryPrefs, and a freshly built LibraryViewModel reads it
        // back.
        assertEquals(LibraryLayout.LIST, LibraryPrefs(context).layout)
        assertEquals(LibraryLayout.LIST, LibraryViewModel(repo, LibraryPrefs(context)).layout.value)
        rule.onNodeWithContentDescription("更多").performClick()
        // The menu now offers the opposite layout.
        rule.onNodeWithText("网格显示").assertExists()
    }

    @Test
    fun createBookNeedsATitle() {
        show()
        rule.onNodeWithContentDescription("新建").performClick()
        // Confirming with an empty title must not create a book.
        rule.onNodeWithText("创建").performClick()
        rule.waitForIdle()
        assertTrue(runBlocking { repo.observeBooks().first() }.isEmpty())
        rule.onNodeWithContentDescription("新建").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("新书")
        rule.onNodeWithText("创建").performClick()
        waitFor("新书")
    }

    @Test
    fun quickCreateOpensEditorAndTapOpensBook() {
        var opened: Pair<String, String>? = null
        var tapped: String? = null
        show(onBook = { tapped = it }, onEditor = { b, c -> opened = b to c })
        rule.onNodeWithContentDescription("快捷创建").performClick()
        // The looper is idled on each poll until the quick-create path calls onEditor with the new
        // book and chapter ids.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); opened != null }
        val (bookId, chapterId) = opened!!
        // The new chapter must belong to the new book.
        assertEquals(bookId, runBlocking { repo.chapter(chapterId) }?.bookId)
        val title = runBlocking { repo.book(bookId) }!!.title
        // The generated title is read from the repository, because the test cannot know it in
        // advance.
        waitFor(title)
        rule.onNodeWithText(title).performClick()
        assertEquals(bookId, tapped)
    }

    @Test
    fun coverFromPickerShowsOnCard() {
        val id = book("甲书")
        val png = File(context.cacheDir, "c.png")
        // This writes an 8 by 8 PNG for the picker to return.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        result = Uri.fromFile(png)
        show()
        waitFor("甲书")
        menu("设置封面")
        // Choosing the book in the dialog launches the picker, which answers at once with the
        // PNG's Uri.
        inDialog("甲书").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("封面").fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(runBlocking { repo.book(id) }?.coverPath)
    }

    @Test
    fun reorderIsShownAfterBack() {
        book("甲书")
        book("乙书")
        // List layout is stored before show so the screen opens in that layout.
        LibraryPrefs(context).layout = LibraryLayout.LIST
        show(sortable = true)
        waitFor("甲书")
        menu("书库排序")
        waitFor("书库排序")
        // Newest first: 乙书 is on top; drag its handle one row down.
        val handle = rule.onAllNodesWithContentDescription("拖动排序")[0]
        handle.performTouchInput { down(center) }
        // The clock is held down for 1000 ms so the press counts as long before the drag starts.
        rule.mainClock.advanceTimeBy(1_000)
        handle.performTouchInput {
            // Ten moves of 0.3 handle heights drag about three heights down, well past the row
            // below.
            repeat(10) { moveBy(Offset(0f, height * 0.3f)) }
            up()
        }
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("甲书")
        // This reads a row's top edge in root coordinates, so a smaller value means higher on
        // screen.
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("甲书") < top("乙书"))
        // The new order is saved for both books.
        assertEquals(2, LibraryOrder.ids.value.size)
    }

    @Test
    fun exportSeveralBooksSavesOrShares() {
        resetFileProviderRoots()
        book("甲书", "甲的正文")
        book("乙书", "乙的正文")
        val out = File(context.cacheDir, "out.zip")
        // The save-to-file target answers with this file's Uri, and the zip is then read back from
        // it.
        result = Uri.fromFile(out)
        show()
        waitFor("甲书")
        menu("导出")
        inDialog("甲书").performClick()
        inDialog("乙书").performClick()
        inDialog("导出").performClick()
        waitFor("保存到本地")
        rule.onNodeWithText("保存到本地").performClick()
        rule.waitUntil(5_000) { out.length() > 0 }
        val names = ZipFile(out).use { zip -> zip.entries().toList().map { it.name } }
        // Entries are expected under 书架导出/<title>/, with chapter files under 章节 for a book that
        // has text.
        assertTrue(names.any { it.startsWith("书架导出/甲书/章节/") } && names.any { it.startsWith("书架导出/乙书/") })
        menu("导出")
        inDialog("甲书").performClick()
        inDialog("导出").performClick()
        waitFor("分享")
        rule.onNodeWithText("分享").performClick()
        // Robolectric records the started activity instead of showing it, so the share path is
        // checked through the chooser intent.
        rule.waitUntil(5_000) { shadowOf(context).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun importCreatesNewBooksThroughTheImportFlow() {
        val txt = File(context.cacheDir, "长夜.txt").apply { writeText("第一章 起\n正文\n第二章 承\n正文") }
        // The import picker expects a list of Uris.
        result = listOf(Uri.fromFile(txt))
        show()
        menu("导入")
        waitFor("导入预览")
        // By this point the menu has closed, so 导入 matches only the preview's confirm button.
        rule.onNodeWithText("导入").performClick()
        waitFor("导入完成")
        rule.onNodeWithText("关闭").performClick()
        waitFor("长夜")
    }
}
