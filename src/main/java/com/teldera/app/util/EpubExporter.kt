/*
 * Writes a complete EPUB 3 archive to a stream. It writes a stored mimetype entry, then
 * container.xml pointing at OEBPS/content.opf, then the package file with a fresh UUID identifier,
 * a nav page and one c<index>.xhtml per chapter. The chapter's list index sets its file name,
 * manifest id, spine position and table-of-contents position, so all four keep the list's order.
 * The archive is finished but the stream is not closed, so the caller still owns out.
 */
package com.teldera.app.util

import java.io.OutputStream
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 把正文章节写成 EPUB 3：每章一个 XHTML（章名作 h1，每行一段），附 nav 目录。
 */
object EpubExporter {
    fun write(out: OutputStream, bookTitle: String, chapters: List<Pair<String, String>>) {
        val zos = ZipOutputStream(out)
        // The mimetype entry comes first and is stored uncompressed, as the EPUB container requires.
        val mimetype = "application/epub+zip".toByteArray()
        // A STORED entry needs its size and CRC set before writing, or ZipOutputStream rejects it.
        zos.putNextEntry(ZipEntry("mimetype").apply {
            method = ZipEntry.STORED
            size = mimetype.size.toLong()
            crc = CRC32().apply { update(mimetype) }.value
        })
        zos.write(mimetype)
        zos.add(
            "META-INF/container.xml",
            """<?xml version="1.0" encoding="UTF-8"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">""" +
                """<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
        )
        // Escaped once here; page inserts its title as given, so it must receive already-escaped
        // text.
        val title = esc(bookTitle)
        // Ids run c0, c1, …; with two chapters the manifest and spine list c0 then c1, and an
        // empty list gives an empty spine.
        val items = chapters.indices.joinToString("") { """<item id="c$it" href="c$it.xhtml" media-type="application/xhtml+xml"/>""" }
        val spine = chapters.indices.joinToString("") { """<itemref idref="c$it"/>""" }
        zos.add(
            "OEBPS/content.opf",
            """<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid">""" +
                """<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">urn:uuid:${UUID.randomUUID()}</dc:identifier>""" +
                """<dc:title>$title</dc:title><dc:language>zh</dc:language><meta property="dcterms:modified">2000-01-01T00:00:00Z</meta></metadata>""" +
                """<manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>$items</manifest>""" +
                """<spine>$spine</spine></package>""",
        )
        // Only the names need escaping; each href is built from an index alone.
        val links = chapters.withIndex().joinToString("") { (i, c) -> """<li><a href="c$i.xhtml">${esc(c.first)}</a></li>""" }
        zos.add("OEBPS/nav.xhtml", page(title, """<nav epub:type="toc"><ol>$links</ol></nav>"""))
        chapters.forEachIndexed { i, (name, content) ->
            // Paragraphs are written without newlines between them, so reading the page back gives
            // exactly the original lines.
            val paragraphs = content.lines().joinToString("") { "<p>${esc(it)}</p>" }
            // Content "a\nb" becomes <p>a</p><p>b</p>, and an empty body still yields one empty
            // paragraph.
            zos.add("OEBPS/c$i.xhtml", page(esc(name), "<h1>${esc(name)}</h1>$paragraphs"))
        }
        // finish completes the central directory without closing out.
        zos.finish()
    }

    private fun page(title: String, body: String): String =
        """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">""" +
            """<head><title>$title</title></head><body>$body</body></html>"""

    /**
     * Each entry is UTF-8, matching the XML declarations, and is closed before the next begins.
     */
    private fun ZipOutputStream.add(name: String, text: String) {
        putNextEntry(ZipEntry(name))
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * The ampersand goes first; otherwise the entities added by the later replacements would be
     * escaped again. Example: a<b becomes a&lt;b.
     */
    private fun esc(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
