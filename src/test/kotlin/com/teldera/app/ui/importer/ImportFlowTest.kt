/*
 * Runs the import dialogs end to end under Robolectric against a real ImportViewModel and a
 * TestRepo repository. Each test writes source files into the activity's cache directory, hosts
 * ImportDialogsHost wired to the view model's callbacks, and starts the view model with file URIs
 * and an ImportTarget. It then clicks through the preview and checks the final ImportUiState and
 * the books and chapters stored in the repository. The 480 by 2000 dp screen gives long previews
 * room. start must run before any waitFor, and confirm only works once a preview or target dialog
 * is on screen.
 */
package com.teldera.app.ui.importer

import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.TestRepo
import com.teldera.app.util.zipOf
import com.teldera.app.util.backup.BackupExporter
import com.teldera.app.util.importer.BookParser
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class ImportFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit makes a new instance for each test method, so each test builds its own TestRepo here.
     */
    private val repo = TestRepo(ApplicationProvider.getApplicationContext()).repo
    /**
     * This is a getter rather than a stored value, so rule.activity is read when used and not
     * while the test object is being constructed.
     */
    private val context get() = rule.activity
    /**
     * This is lazy so the view model is built on first use, after the rule has an activity to hand
     * it as context.
     */
    private val vm by lazy { ImportViewModel(repo, context) }

    /**
     * The content is set first and vm.start runs inside runOnIdle, so collectAsState is already
     * subscribed when the state leaves Idle. Each dialog event is a method reference back into the
     * same view model.
     */
    private fun start(target: ImportTarget, vararg files: File) {
        rule.setContent {
            val state by vm.state.collectAsState()
            MaterialTheme {
                ImportDialogsHost(state, vm::onTitleChange, vm::onToggleBook, vm::onToggleChapter, vm::onDismiss, vm::onConfirm, vm::onEncodingChange)
            }
        }
        rule.runOnIdle { vm.start(files.map { Uri.fromFile(it) }, target) }
    }

    /**
     * This writes into cacheDir and replaces any file of the same name. Keeping the Chinese names
     * matters because titles are taken from them.
     */
    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * docx, epub and plain zip inputs are all built this way, because each is a zip container of
     * path-to-content entries.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>) = file(name, zipOf(*entries))

    /**
     * This polls for up to 5000 ms until at least one node matches. With substring set, partial
     * text matches.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each poll idles the main looper so work posted to the main thread can finish. Polling stops
     * on Done or Failed, so a Failed result ends quickly with a ClassCastException at the cast
     * instead of a timeout.
     */
    private fun confirm(button: String): ImportUiState.Done {
        rule.onNodeWithText(button).performClick()
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value is ImportUiState.Done || vm.state.value is ImportUiState.Failed }
        return vm.state.value as ImportUiState.Done
    }

    /**
     * This takes the first emission only. It throws NoSuchElementException when no book has that
     * exact title.
     */
    private fun bookNamed(title: String) = runBlocking { repo.observeBooks().first() }.first { it.book.title == title }.book.id

    /**
     * kind defaults to 0. The zip test reads kind 1 separately to find files filed apart from the
     * main chapters.
     */
    private fun chapterTitles(bookId: String, kind: Int = 0) = runBlocking { repo.observeChapters(bookId, kind).first() }.map { it.title }

    @Test
    fun textFilesPreviewEditEncodingAndImportTickedChapters() {
        // The file is encoded as GBK, so its text is readable only if the encoding is detected or
        // chosen correctly.
        val gbk = file("旧稿.txt", "第一章 开端\n甲乙丙\n第二章 转折\n丁戊己\n".toByteArray(charset("GBK")))
        val utf8 = file("新稿.txt", "第一章 春\n花开\n第二章 秋\n叶落\n".toByteArray())
        val md = file("笔记.md", "# 札记\n\n## 晨\n早上\n\n## 夜\n晚上\n".toByteArray())
        start(ImportTarget.NewBook, gbk, utf8, md)
        waitFor("导入预览")
        // Seeing 开端 proves the GBK bytes were detected and decoded before any manual choice.
        rule.onNodeWithText("开端", substring = true).assertExists()
        // Forcing UTF-8 on the GBK file re-reads it; the auto entry detects GBK again.
        rule.onNodeWithText("编码：GB", substring = true).performClick()
        rule.onNodeWithText("UTF-8").performClick()
        // GBK bytes read as UTF-8 no longer contain 开端, so waiting for it to vanish confirms the
        // re-read.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("开端", substring = true).fetchSemanticsNodes().isEmpty() }
        // [0] is used because, after the switch, more than one file can show 编码：UTF-8. The GBK
        // file is listed first.
        rule.onAllNodesWithText("编码：UTF-8")[0].performClick()
        rule.onNodeWithText("自动").performClick()
        waitFor("开端", substring = true)
        // This replaces the title field that defaults to the file name 新稿. The assertion below
        // expects 春秋, not 新稿.
        rule.onNode(hasSetTextAction() and hasText("新稿")).performTextReplacement("春秋")
        // This unticks only the checkbox whose parent row contains 第二章 秋, so 春秋 should end up with
        // one chapter.
        rule.onNode(isToggleable() and hasParent(hasText("第二章 秋", substring = true))).performClick()
        val done = confirm("导入")
        // 旧稿 is the file name without its extension, while 札记 comes from the markdown's top
        // heading rather than the file name 笔记.
        assertEquals(setOf("旧稿", "春秋", "札记"), done.titles.toSet())
        assertEquals(listOf("第一章 春"), chapterTitles(bookNamed("春秋")))
        // After forcing UTF-8 and going back to auto, the GBK file still splits into its two 第…章
        // chapters.
        assertEquals(2, chapterTitles(bookNamed("旧稿")).size)
        assertEquals(2, chapterTitles(bookNamed("札记")).size)
    }

    @Test
    fun docxEpubAndZipOfTextsBecomeBooks() {
        // This builds one WordprocessingML paragraph. A non-null style adds a pStyle element, and
        // null gives a plain body paragraph.
        val p = { style: String?, text: String ->
            "<w:p>${style?.let { "<w:pPr><w:pStyle w:val=\"$it\"/></w:pPr>" } ?: ""}<w:r><w:t>$text</w:t></w:r></w:p>"
        }
        // The two Heading1 paragraphs are expected to become the chapter titles 开篇 and 终章, with
        // the plain paragraphs as their text.
        val docx = zip(
            "文档.docx",
            "word/document.xml" to "<w:document><w:body>${p("Heading1", "开篇")}${p(null, "正文一")}${p("Heading1", "终章")}${p(null, "正文二")}</w:body></w:document>",
        )
        // This is a minimal EPUB: container.xml points at the OPF, whose spine lists the single
        // chapter c1.
        val epub = zip(
            "电子书.epub",
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
            "OEBPS/content.opf" to "<package><metadata><dc:title>远方</dc:title></metadata><manifest>" +
                "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>",
            "OEBPS/c1.xhtml" to "<html><body><h1>启程</h1><p>出发了</p></body></html>",
        )
        // The two text files sit in different folders. The assertions expect the 章节 file as a kind
        // 0 chapter and the 相关 file as kind 1, each titled by its first line.
        val texts = zip("合集.zip", "合集/章节/01.txt" to "风起\n第一段", "合集/相关/人物.txt" to "人物表\n张三")
        start(ImportTarget.NewBook, docx, epub, texts)
        waitFor("导入预览")
        val done = confirm("导入")
        assertEquals(3, done.bookIds.size)
        assertEquals(listOf("开篇", "终章"), chapterTitles(bookNamed("文档")))
        // Index 1 assumes bookIds follow the input order, so the epub, given second, is the second
        // id.
        assertTrue(runBlocking { repo.allContent(done.bookIds[1]) }.any { it.content.orEmpty().contains("出发了") })
        assertEquals(listOf("风起"), chapterTitles(bookNamed("合集")))
        assertEquals(listOf("人物表"), chapterTitles(bookNamed("合集"), kind = 1))
    }

    @Test
    fun ownBackupZipRestoresTheBook() {
        // The saved text 旧文 is two characters long, hence the count of 2.
        val id = runBlocking { repo.createBook("备份书").also { repo.saveChapter(repo.createChapter(it, "第一章").id, "旧文", 2) } }
        // This builds a backup from every book returned by booksForBackup, with chaptersForBackup
        // passed as the chapter loader.
        val backup = runBlocking { BackupExporter.build(context, repo.booksForBackup(), repo::chaptersForBackup) }
        // The book is deleted so that importing the backup has to recreate it.
        runBlocking { repo.deleteBook(id) }
        start(ImportTarget.NewBook, backup.file)
        waitFor("导入预览")
        // The restored book keeps its original id instead of receiving a new one.
        assertEquals(listOf(id), confirm("导入").bookIds)
        assertTrue(runBlocking { repo.allContent(id) }.any { it.title == "第一章" && it.content == "旧文" })
    }

    @Test
    fun appendsChaptersToAnExistingBook() {
        // The existing chapter 序 should stay first after the append.
        val id = runBlocking { repo.createBook("甲书").also { repo.createChapter(it, "序") } }
        val txt = file("续.txt", "第一章 新\n内容\n第二章 又\n内容二\n".toByteArray())
        start(ImportTarget.Existing(id, "甲书", 0), txt)
        // An existing target shows the 导入到本书 heading and the 追加 button instead of the new-book
        // preview.
        waitFor("导入到本书")
        val done = confirm("追加")
        assertEquals(2, done.appendedCount)
        // The appended chapters follow the existing ones in file order.
        assertEquals(listOf("序", "第一章 新", "第二章 又"), chapterTitles(id))
    }

    @Test
    fun unparseableFileFailsWithItsMessageAndDismissResets() {
        // These three bytes under a .doc name cannot be parsed.
        start(ImportTarget.NewBook, file("旧.doc", byteArrayOf(1, 2, 3)))
        // The dialog is expected to show exactly the text BookParser.legacyDocMessage() returns.
        waitFor(BookParser.legacyDocMessage())
        rule.onNodeWithText("导入失败").assertExists()
        rule.onNodeWithText("关闭").performClick()
        rule.waitForIdle()
        // Closing the failure dialog returns the state to Idle.
        assertEquals(ImportUiState.Idle, vm.state.value)
    }
}
