/*
 * Checks BookExporter's three single-book outputs, a multi-book zip, and ChapterExporter's helpers
 * for text, saving to a URI and sharing. The sample chapters include a repeated title, an empty
 * body and markup characters, so naming, separators and escaping are all exercised. The EPUB
 * output is read back with EpubParser to show that it round-trips. entries() unpacks zip outputs
 * into a name-to-text map for exact comparison.
 */
package com.teldera.app.util

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.importer.EpubParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val chapters = listOf("第一章" to "一行\n\n　　<二> & 三", "第一章" to "", "尾声" to "完")
    private val related = listOf("人物" to "张三")

    /**
     * Each entry is decoded as UTF-8. associate keeps only the last value for a repeated key, so
     * entry names must be unique.
     */
    private fun entries(file: File) = ZipFile(file).use { zip ->
        zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes().decodeToString() }
    }

    @Test fun bookExportsAsTextZipAndEpub() {
        val text = BookExporter.build(context, "书/名", BookExporter.SCOPE_CHAPTERS, chapters, related)
        // The slash in the book name becomes an underscore in the file name.
        assertEquals("书_名-正文.txt", text.fileName)
        // A blank line joins each title to its body, and another separates chapters, so the empty
        // chapter leaves "第一章\n\n\n\n尾声". Related items are not part of this scope.
        assertEquals("第一章\n\n一行\n\n　　<二> & 三\n\n第一章\n\n\n\n尾声\n\n完", text.text)

        val zip = BookExporter.build(context, "书", BookExporter.SCOPE_BY_ITEM, chapters, related)
        // The second 第一章 gets " (2)" so its file stays separate. The empty chapter's file still
        // holds its title and the separator.
        assertEquals(
            mapOf("书/章节/第一章.txt" to "第一章\n\n一行\n\n　　<二> & 三", "书/章节/第一章 (2).txt" to "第一章\n\n",
                "书/章节/尾声.txt" to "尾声\n\n完", "书/相关/人物.txt" to "人物\n\n张三"),
            entries(zip.zipFile!!),
        )

        val epub = BookExporter.build(context, "书 & 名", BookExporter.SCOPE_EPUB, chapters, related)
        assertEquals("application/epub+zip", epub.mimeType)
        val book = EpubParser.parse(epub.fileName, epub.zipFile!!.readBytes()).books.single()
        assertEquals("书 & 名", book.title)
        // Titles and bodies come back unchanged from the EPUB, including the empty body and the <
        // > & characters.
        assertEquals(chapters, book.chapters.map { it.title to it.content })
    }

    @Test fun severalBooksGoIntoOneZipWithDistinctFolders() = runBlocking {
        val books = mapOf("1" to ExportBookData("同名", listOf("章" to "甲"), emptyList()), "2" to ExportBookData("同名", emptyList(), related))
        // The loader returns null for "missing", which is then left out. Both books are named 同名,
        // so the second folder gets " (2)". Each book yields only the kind of item it has.
        val result = BookExporter.buildMulti(context, "全部", listOf("1", "missing", "2")) { books[it] }
        assertEquals(setOf("全部/同名/章节/章.txt", "全部/同名 (2)/相关/人物.txt"), entries(result.zipFile!!).keys)
    }

    @Test fun chapterExportsAsTextToUriAndShare() = runBlocking {
        val text = ChapterExporter.buildText("第一章", "正文")
        assertEquals("第一章\n\n正文", text)
        assertEquals("a_b.txt", ChapterExporter.fileName("a/b"))
        val target = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("content://docs/out.txt"), target)
        assertTrue(ChapterExporter.saveTo(context, Uri.parse("content://docs/out.txt"), text))
        assertEquals(text, target.toString(Charsets.UTF_8))
        // A content URI with no registered stream gives false rather than an exception.
        assertFalse(ChapterExporter.saveTo(context, Uri.parse("content://missing/out.txt"), text))
        val intent = ChapterExporter.shareIntent(context, "第一章", text)
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT))
        // The share intent carries the text inline and also as a content URI stream.
        assertEquals("content", intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.scheme)
    }
}
