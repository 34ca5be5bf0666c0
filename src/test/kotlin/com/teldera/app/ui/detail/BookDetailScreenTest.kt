/*
 * Robolectric Compose tests for the book detail screen, each run against a TestRepo repository
 * with one new book. show() creates the book, runs an optional seed block with the repository as
 * receiver, and hosts the screen under a FakeResults registry so every picker returns results.uri
 * at once. outputTo, or registerInputStream on the shadow content resolver, gives those URIs
 * content to write or read. The navigation callbacks only record into lists and counters that
 * tests assert on. Helpers idle the main looper while waiting, and read the repository directly to
 * check what each action stored.
 */
package com.teldera.app.ui.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.data.WriterRepository
import com.teldera.app.util.TestRepo
import com.teldera.app.util.resetFileProviderRoots
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookDetailScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val repo = TestRepo(ApplicationProvider.getApplicationContext()).repo
    /**
     * Starts with no URI. Tests set uri before a picker is launched; FakeResults reads it at
     * launch time.
     */
    private val results = FakeResults(null)
    /**
     * Chapter ids passed to onChapter, in the order the screen opened them.
     */
    private val opened = mutableListOf<String>()
    /**
     * Values passed to onSort; the sort test expects the list kind of the pressed row.
     */
    private val sorted = mutableListOf<Int>()
    private var backs = 0
    private var searches = 0
    /**
     * Set by show(), so every helper that reads the book must run after it.
     */
    private lateinit var bookId: String

    /**
     * seed is a suspend extension on WriterRepository that receives the new book's id. Inside it,
     * `it` is the book id and repository calls need no prefix. show() runs it before the screen is
     * composed, so seeded rows are there from the first load.
     */
    private fun show(seed: suspend WriterRepository.(String) -> Unit = {}) {
        resetFileProviderRoots()
        bookId = runBlocking { repo.createBook("长夜").also { repo.seed(it) } }
        rule.setContent {
            // Providing the fake registry sends the screen's activity-result launchers through
            // FakeResults instead of the activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) {
                BookDetailScreen(
                    repository = repo, bookId = bookId, onBack = { backs++ }, onChapter = { opened += it },
                    onSort = { sorted += it }, onSearch = { searches++ }
                )
            }
        }
    }

    /**
     * Kind 0 holds the body chapters and kind 1 the related items, as the move-to-related check
     * shows.
     */
    private fun items(kind: Int) = runBlocking { repo.observeChapters(bookId, kind).first() }
    /**
     * Searches both kinds and returns the first row with that exact title, or null.
     */
    private fun item(title: String) = (items(0) + items(1)).firstOrNull { it.title == title }
    private fun book() = runBlocking { repo.book(bookId) }
    /**
     * Idles the main looper on each poll so posted work such as saves and toasts runs. It gives up
     * after 15 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }
    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Opens the overflow menu by its content description, then taps the named action.
     */
    private fun more(action: String) { rule.onNodeWithContentDescription("更多").performClick(); click(action) }

    /** The last card with [title] is the list row; a pinned copy comes first. */
    private fun longPress(title: String, action: String) {
        // Retries the scroll until the list holds the title, since rows load asynchronously.
        waitFor { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)) }.isSuccess }
        // Taking the last match fails if no node has the title.
        rule.onAllNodesWithText(title).let { it[it.fetchSemanticsNodes().size - 1] }.performTouchInput { longClick() }
        click(action)
    }

    /**
     * Registers the buffer for the URI and points the next picker at it, so whatever the screen
     * saves there can be read back.
     */
    private fun outputTo(uri: Uri): ByteArrayOutputStream = ByteArrayOutputStream().also {
        shadowOf(rule.activity.contentResolver).registerOutputStream(uri, it)
        results.uri = uri
    }

    @Test
    fun showsInfoPinnedItemsAndBothLists() {
        // Two chapters: the first has five characters of body and the second is pinned. The book
        // is tagged 奇幻.
        show {
            val first = createChapter(it, "第一章", 0)
            saveChapter(first.id, "一二三四五", 5)
            setChapterPinned(createChapter(it, "第二章", 0).id, true)
            updateBookTags(it, "奇幻")
        }
        // The body count expects 2 chapters and 5 characters. The related count expects 5 entries
        // though the seed adds none, so they come with the new book.
        waitText("正文 2 章 · 5 字")
        rule.onNodeWithText("相关 5 条 · 0 字").assertExists()
        rule.onNodeWithText("奇幻").assertExists()
        rule.onNodeWithText("创建于 ", substring = true).assertExists()
        rule.onNodeWithText("更新于 ", substring = true).assertExists()
        // The pinned chapter shows twice: once in the pinned strip and once in the list.
        assertEquals(2, rule.onAllNodesWithText("第二章").fetchSemanticsNodes().size)
        // The related item 大纲 appears only after switching to the related tab, and body chapters
        // disappear there.
        rule.onNodeWithText("大纲").assertDoesNotExist()
        click("相关")
        waitText("大纲")
        rule.onNodeWithText("第一章").assertDoesNotExist()
    }

    @Test
    fun createsChapterAndRelatedItemAndOpensThem() {
        show()
        waitText("相关 5 条 · 0 字")
        // The title typed here becomes the chapter's title, and creating it opens the chapter
        // through onChapter.
        rule.onNodeWithContentDescription("新建正文").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("序章")
        click("创建")
        waitFor { opened.size == 1 }
        assertEquals(listOf("序章"), items(0).map { it.title })
        assertEquals(items(0).single().id, opened[0])
        // A blank title is numbered like the editor's new items.
        click("相关")
        // The same button, on the related tab, creates a related item. With the title left blank,
        // the sixth related item is titled 相关 6.
        rule.onNodeWithContentDescription("新建正文").performClick()
        click("创建")
        waitFor { opened.size == 2 }
        assertEquals("相关 6", item(title = "相关 6")?.title)
        waitText("大纲")
        click("大纲")
        assertEquals(item("大纲")!!.id, opened.last())
    }

    @Test
    fun longPressMenuRenamesMovesPinsSortsAndDeletes() {
        // Three pinned chapters fill the limit, and 丁 stays unpinned.
        show {
            listOf("甲", "乙", "丙").forEach { t -> setChapterPinned(createChapter(it, t, 0).id, true) }
            createChapter(it, "丁", 0)
        }
        // Pinning a fourth chapter is refused with a toast, and 丁 stays unpinned.
        longPress("丁", "置顶")
        assertEquals("置顶已满（上限3条）", ShadowToast.getTextOfLatestToast())
        assertFalse(item("丁")!!.pinned)
        longPress("甲", "取消置顶")
        // After 甲 is unpinned its pinned copy goes away, leaving one node, and that frees a slot
        // for 丁.
        waitFor { rule.onAllNodesWithText("甲").fetchSemanticsNodes().size == 1 }
        longPress("丁", "置顶")
        waitFor { item("丁")!!.pinned }

        longPress("乙", "重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("乙二")
        click("确定")
        waitFor { item("乙二") != null }
        longPress("丙", "移到相关")
        waitFor { items(1).any { it.title == "丙" } }
        longPress("甲", "排序")
        // Sort only reports the pressed row's list kind, 0 for body chapters, to onSort.
        assertEquals(listOf(0), sorted)
        longPress("甲", "删除")
        // The menu's delete asks first; this tap confirms.
        click("删除")
        waitFor { item("甲") == null }
    }

    @Test
    fun exportsOneChapterToFileOrShare() {
        show { saveChapter(createChapter(it, "甲", 0).id, "甲的正文", 4) }
        val out = outputTo(Uri.parse("content://test/chapter.txt"))
        // Saving writes the chapter text into the registered stream for chapter.txt.
        longPress("甲", "导出")
        click("保存为文本文件…")
        // The toast follows the write once the save is back on the main thread.
        waitFor { ShadowToast.getTextOfLatestToast() == "已保存" }
        assertTrue(out.toString(Charsets.UTF_8.name()).contains("甲的正文"))
        longPress("甲", "导出")
        click("分享到其他应用…")
        // peek waits without consuming; the following next call takes the intent and checks that
        // it is a chooser.
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun editsInfoTagsAndCover() {
        show()
        waitText("长夜")
        more("修改信息")
        // The first editable field is the title and the second the tags.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("短夜")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("科幻")
        click("保存")
        waitFor { book()?.title == "短夜" && book()?.tags == "科幻" }
        // Tapping the tag chip opens a tag editor with a single field.
        click("科幻")
        rule.onNode(hasSetTextAction()).performTextReplacement("悬疑")
        click("保存")
        waitFor { book()?.tags == "悬疑" }

        // A real 8×8 PNG, so the cover pick gets an image it can decode.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val cover = Uri.parse("content://test/cover.png")
        shadowOf(rule.activity.contentResolver).registerInputStream(cover, ByteArrayInputStream(png))
        results.uri = cover
        more("修改信息")
        click("选择封面")
        waitFor { book()?.coverPath != null }
        // The reset button is disabled until a cover exists, so the test waits for it to become
        // enabled.
        waitFor { runCatching { rule.onNodeWithText("恢复默认").assertIsEnabled() }.isSuccess }
        click("恢复默认")
        waitFor { book()?.coverPath == null }
    }

    @Test
    fun deletesTheBookAndGoesBack() {
        show()
        more("删除本书")
        click("删除")
        // Deleting the book must call onBack exactly once and remove the book from the repository.
        waitFor { backs == 1 }
        assertNull(book())
    }

    @Test
    fun exportsTheWholeBookInEveryScope() {
        show { saveChapter(createChapter(it, "甲", 0).id, "甲的正文", 4) }
        waitText("甲")
        // Each scope writes to its own URI, book0 to book3, and is checked for being non-empty.
        // Only the first scope, body TXT, is also checked for the chapter text.
        listOf("仅正文（TXT）", "仅相关（TXT）", "正文（EPUB）", "按条目（ZIP）").forEachIndexed { i, scope ->
            val out = outputTo(Uri.parse("content://test/book$i"))
            more("导出全书")
            click(scope)
            waitText("保存到本地")
            click("保存到本地")
            waitFor { out.size() > 0 }
            if (i == 0) assertTrue(out.toString(Charsets.UTF_8.name()).contains("甲的正文"))
        }
        more("导出全书")
        click("仅正文（TXT）")
        waitText("分享到其他 App")
        click("分享到其他 App")
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun importsFilesIntoThisBook() {
        show()
        val file = Uri.parse("content://test/more.txt")
        // Two chapter headings in the text; the check expects them to become two body chapters
        // appended to the book, which had none.
        val text = "第一章 开端\n正文一\n\n第二章 发展\n正文二\n"
        shadowOf(rule.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(text.toByteArray()))
        results.uri = file
        waitText("长夜")
        more("导入到本书")
        waitText("追加到《长夜》末尾")
        click("追加")
        waitText("导入完成")
        assertEquals(2, items(0).size)
    }
}

/** Answers every launched picker at once with [uri]. */
private class FakeResults(var uri: Uri?) : ActivityResultRegistryOwner {
    /**
     * onLaunch answers synchronously with RESULT_OK and the current uri as data, whatever the
     * contract or input. A null uri gives an intent with no data.
     */
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(
            requestCode: Int,
            contract: ActivityResultContract<I, O>,
            input: I,
            options: ActivityOptionsCompat?
        ) {
            dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
