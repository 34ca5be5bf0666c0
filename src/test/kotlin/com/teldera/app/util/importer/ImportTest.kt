/*
 * Feeds hand-built TXT, Markdown, DOCX, EPUB, ZIP and JSON inputs through BookParser, Json and
 * ImportPreviewBuilder. Some results are imported into an in-memory repository to check what is
 * stored. Inputs are built in memory, with zipOf for archives, so each test pins down one rule.
 * These rules cover how chapters are split and titled, which content is dropped, how charsets are
 * detected, and which message each unreadable file raises. Stored items are read back through
 * TestRepo.items, with kind 0 for chapters and kind 1 for related items.
 */
package com.teldera.app.util.importer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.data.AppendChapterDraft
import com.teldera.app.ui.importer.ImportPreviewBuilder
import com.teldera.app.util.TestRepo
import com.teldera.app.util.zipOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImportTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val t = TestRepo(context)

    @After fun close() = t.db.close()

    /**
     * Fails unless the file yields exactly one book.
     */
    private fun parse(name: String, bytes: ByteArray) = BookParser.parse(name, null, bytes).books.single()

    @Test fun textAndMarkdownSplitIntoChaptersAndImportAsBooks() = runBlocking {
        // Lines starting with 第…章 begin chapters. The title line before them ends up in no
        // chapter's content.
        val txt = parse("我的书.txt", "我的书\n第一章 开端\n正文一\n\n第二章 转折\n正文二".toByteArray())
        // "# " gives the book title and each "## " heading starts a chapter.
        val md = parse("a.md", "# 书名\n\n## 甲\n一\n\n## 乙\n二".toByteArray())
        assertEquals("书名", md.title)
        val result = t.repo.importBooks(listOf(txt, md))
        assertEquals(listOf("我的书", "书名"), result.titles)
        assertEquals(listOf("第一章 开端" to "正文一", "第二章 转折" to "正文二"), t.items(result.bookIds[0], 0))
        assertEquals(listOf("甲" to "一", "乙" to "二"), t.items(result.bookIds[1], 0))
    }

    @Test fun docxSplitsOnHeadingStyles() {
        fun p(text: String, style: String? = null) =
            "<w:p>${style?.let { "<w:pPr><w:pStyle w:val=\"$it\"/></w:pPr>" } ?: ""}<w:r><w:t>$text</w:t></w:r></w:p>"
        // A tracked deletion and a field's instruction code are not text of the document.
        val tracked = "<w:p><w:r><w:t>丙</w:t></w:r><w:del><w:r><w:delText>删去</w:delText></w:r></w:del>" +
            "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> PAGE </w:instrText></w:r></w:p>"
        // Both the Heading1 style and the localised 标题 1 style start a chapter, and &amp; decodes
        // to &.
        val xml = "<w:document><w:body>${p("第一回", "Heading1")}${p("甲 &amp; 乙")}${p("第二回", "标题 1")}$tracked</w:body></w:document>"
        // The image entry adds nothing, and the book is titled from the file name without its
        // extension.
        val book = parse("稿.docx", zipOf("word/document.xml" to xml, "word/media/a.png" to "x"))
        assertEquals("稿", book.title)
        assertEquals(listOf("第一回" to "甲 & 乙", "第二回" to "丙"), book.chapters.map { it.title to it.content })
    }

    @Test fun epubFollowsContainerAndSpine() {
        // The manifest lists b before a, but chapters follow the spine order. b's href is
        // percent-encoded and must resolve to the file whose name has a space.
        val opf = """<package><metadata><dc:title>远方 &amp; 海</dc:title></metadata><manifest>
            <item id="cover" href="cover.xhtml" media-type="application/xhtml+xml"/>
            <item id="b" href="text/ch%202.xhtml" media-type="application/xhtml+xml"/>
            <item id="a" href="text/ch1.xhtml" media-type="application/xhtml+xml"/>
            </manifest><spine><itemref idref="cover"/><itemref idref="a"/><itemref idref="b"/></spine></package>"""
        val book = parse("x.epub", zipOf(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OPS/book.opf"/></rootfiles></container>""",
            "OPS/book.opf" to opf,
            "OPS/cover.xhtml" to """<html><body><img src="../images/c.jpg"/></body></html>""",
            "OPS/text/ch1.xhtml" to "<html><head><title>t</title></head><body>\n  <h2>第一章</h2>\n  <p>一行</p>\n  <p>　　二行</p>\n</body></html>",
            "OPS/text/ch 2.xhtml" to "<html><body><p>没有标题</p></body></html>",
        ))
        assertEquals("远方 & 海", book.title)
        // The cover page holds only an image and gives no chapter. The h2 becomes the title and
        // each <p> a line, with its full-width indent kept. The file without a heading is named "第
        // 2 章" after its position.
        assertEquals(listOf("第一章" to "一行\n　　二行", "第 2 章" to "没有标题"), book.chapters.map { it.title to it.content })
    }

    @Test fun zipOfTextFilesGivesChaptersAndRelatedItems() = runBlocking {
        // Files under 章节 become chapters and files under 相关 become related items; each file's
        // first line is its title.
        val batch = BookParser.parse("包.zip", null, zipOf(
            "书A/章节/01.txt" to "第一章\n内容", "书A/相关/人物.txt" to "人物\n张三", "书A/封面.jpg" to "x",
        ))
        // The one image is skipped, and a warning gives the count of skipped files.
        assertEquals(listOf("压缩包里另有 1 个非文本文件（图片、封面等），已跳过"), batch.warnings)
        val id = t.repo.importBooks(batch.books).bookIds.single()
        assertEquals(listOf("第一章" to "内容"), t.items(id, 0))
        assertEquals(listOf("人物" to "张三"), t.items(id, 1))
    }

    @Test fun appendAddsChaptersAndRelatedAfterExistingOnes() = runBlocking {
        val id = t.repo.importBooks(listOf(ImportBookDraft("书", listOf(ImportChapterDraft("第一章", "一"))))).bookIds.single()
        // With kind = 0 the drafts are appended after the existing chapters.
        t.repo.appendToBook(id, listOf(ImportChapterDraft("第二章", "二")), kind = 0)
        // In the flow form each draft's flag picks where it goes: false puts it among chapters,
        // true among related items.
        t.repo.appendToBook(id, 0, flowOf(
            AppendChapterDraft(ImportChapterDraft("第三章", "三"), false),
            AppendChapterDraft(ImportChapterDraft("设定", "世界"), true),
        ))
        assertEquals(listOf("第一章" to "一", "第二章" to "二", "第三章" to "三"), t.items(id, 0))
        assertTrue(t.items(id, 1).contains("设定" to "世界"))
    }

    @Test fun unreadableFilesGiveImportExceptionWithMessage() {
        // Returns the ImportException's message. It fails if parse throws anything else or nothing
        // at all.
        fun message(name: String, bytes: ByteArray) = assertThrows(ImportException::class.java) { BookParser.parse(name, null, bytes) }.message
        assertEquals("文件是空的", message("a.txt", ByteArray(0)))
        assertEquals(BookParser.legacyDocMessage(), message("a.doc", byteArrayOf(1)))
        // Bytes that are not a zip, under a .docx name, still give the docx message rather than a
        // zip error.
        assertTrue(message("a.docx", "not a zip".toByteArray())!!.startsWith("这个 .docx 里没有正文"))
        assertTrue(message("a.epub", zipOf("a.txt" to "x"))!!.startsWith("这个 .epub 里没有找到目录文件"))
        assertEquals("压缩包里没有找到 .txt 章节文件", message("a.zip", zipOf("a.png" to "x")))
        // A truncated manifest.json inside a zip is reported as malformed.
        assertTrue(message("b.zip", zipOf("manifest.json" to "{\"books\": ["))!!.startsWith("manifest.json 格式错误"))
    }

    @Test fun charsetsOfTextAndZipNamesAreDetected() {
        val gbk = Charset.forName("GBK")
        val book = parse("旧.txt", "第一章 开端\n你好".toByteArray(gbk))
        // GBK bytes are reported as GB18030.
        assertEquals("TXT · GB18030", book.sourceNote)
        assertEquals(listOf("第一章 开端" to "你好"), book.chapters.map { it.title to it.content })
        // Archives made on Chinese Windows store entry names in GBK.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out, gbk).use { it.putNextEntry(ZipEntry("旧书/章节/第一章.txt")); it.write("第一章\n你好".toByteArray(gbk)) }
        }.toByteArray()
        val fromZip = parse("旧.zip", zip)
        assertEquals("旧书" to listOf("第一章" to "你好"), fromZip.title to fromZip.chapters.map { it.title to it.content })
        // The import preview reads the same archive from a file.
        val zipFile = File(context.cacheDir, "旧.zip").apply { writeBytes(zip) }
        // Reading the same bytes from a file gives the same title as parsing them in memory.
        assertEquals("旧书", ImportPreviewBuilder.zipFile(zipFile, "旧.zip").books.single().title)
        // A stray zero byte leaves a UTF-8 file UTF-8.
        val stray = File(context.cacheDir, "零.txt").apply { writeBytes("第一章 开端\n你好\u0000世界\n".toByteArray()) }
        assertEquals("TXT · UTF-8", ImportPreviewBuilder.textFile(stray, "零.txt", markdown = false).books.single().sourceNote)
    }

    @Test fun jsonRejectsBadInputAndRoundTrips() {
        val value = mapOf("a" to listOf(1, "x\"\n中", true, null), "b" to mapOf("c" to 2.5))
        // The number 1 comes back equal to the Int 1 and 2.5 as a Double. The quote, the newline
        // and the CJK text survive escaping.
        assertEquals(mapOf("a" to listOf(1, "x\"\n中", true, null), "b" to mapOf("c" to 2.5)), Json.parse(Json.stringify(value)))
        // Empty text, a truncated object, a trailing comma followed by garbage, and two top-level
        // values must each throw.
        listOf("", "{\"a\":", "[1,]x", "{} {}").forEach {
            assertThrows(IllegalArgumentException::class.java) { Json.parse(it) }
        }
    }
}
