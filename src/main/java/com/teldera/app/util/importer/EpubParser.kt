package com.teldera.app.util.importer

import java.net.URLDecoder

/**
 * Reads `.epub` files: `META-INF/container.xml` names the OPF package file, whose spine lists
 * the XHTML documents in reading order. Each spine document with text becomes one chapter,
 * titled by its first heading. Images and styles are not imported.
 */
object EpubParser {

    private val rootfileRegex = Regex("""(?is)<rootfile\b[^>]*\bfull-path\s*=\s*["']([^"']+)["']""")
    private val titleRegex = Regex("""(?is)<dc:title[^>]*>(.*?)</dc:title>""")
    private val itemRegex = Regex("""(?is)<item\b[^>]*>""")
    private val itemrefRegex = Regex("""(?is)<itemref\b[^>]*>""")
    private val interTagBreak = Regex(""">\s*\n\s*<""")

    fun parse(fileName: String?, bytes: ByteArray): ImportBatch {
        val entries = try {
            ZipArchive.read(bytes)
        } catch (e: ImportException) {
            throw e
        } catch (e: Exception) {
            throw ImportException("EPUB 文件读取失败：${e.message ?: "文件可能已损坏"}")
        }
        val opfPath = ZipArchive.find(entries, "META-INF/container.xml")
            ?.let { rootfileRegex.find(TextDecoder.decode(it).text)?.groupValues?.get(1) }
            ?: entries.keys.firstOrNull { it.endsWith(".opf", ignoreCase = true) }
            ?: throw ImportException("这个 .epub 里没有找到目录文件（.opf），可能不是 EPUB 文件")
        val opf = ZipArchive.find(entries, opfPath)?.let { TextDecoder.decode(it).text }
            ?: throw ImportException("EPUB 目录文件缺失：$opfPath")
        val baseDir = opfPath.substringBeforeLast('/', "")

        val hrefs = itemRegex.findAll(opf).mapNotNull { m ->
            val id = attr(m.value, "id") ?: return@mapNotNull null
            val href = attr(m.value, "href") ?: return@mapNotNull null
            id to href
        }.toMap()

        val chapters = mutableListOf<ImportChapterDraft>()
        for (ref in itemrefRegex.findAll(opf)) {
            if (attr(ref.value, "linear") == "no") continue
            val href = attr(ref.value, "idref")?.let { hrefs[it] } ?: continue
            // Line breaks and indentation between tags are source layout, not text.
            val html = ZipArchive.find(entries, resolve(baseDir, href))
                ?.let { TextDecoder.decode(it).text.replace(interTagBreak, "><") } ?: continue
            val text = XmlText.htmlToPlainText(html)
            // Cover and image-only pages have no text and are skipped.
            if (text.isBlank()) continue
            val title = XmlText.firstHeading(html) ?: "第 ${chapters.size + 1} 章"
            // The heading is the chapter title, so it is dropped from the start of the body.
            val content = if (text.substringBefore('\n').trim() == title) text.substringAfter('\n', "").trim() else text
            chapters.add(ImportChapterDraft(title, content))
        }
        if (chapters.isEmpty()) throw ImportException("EPUB 文件里没有找到文字")

        val bookTitle = titleRegex.find(opf)?.groupValues?.get(1)?.let(XmlText::plainText)?.takeIf { it.isNotBlank() }
            ?: titleFromFile(fileName)
        return ImportBatch(
            books = listOf(
                ImportBookDraft(
                    title = bookTitle,
                    chapters = chapters,
                    warnings = listOf("EPUB 里的图片、样式不会导入，只保留文字"),
                    sourceNote = "EPUB",
                ),
            ),
        )
    }

    private fun attr(tag: String, name: String): String? =
        Regex("""(?is)\s$name\s*=\s*["']([^"']*)["']""").find(tag)?.groupValues?.get(1)?.let(XmlText::unescape)

    /** Resolves [href] against the OPF folder: drops the fragment, decodes %XX and folds "..". */
    private fun resolve(baseDir: String, href: String): String {
        val path = runCatching { URLDecoder.decode(href.substringBefore('#').replace("+", "%2B"), "UTF-8") }
            .getOrDefault(href.substringBefore('#'))
        val parts = mutableListOf<String>()
        for (part in (if (baseDir.isEmpty()) path else "$baseDir/$path").split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull()
                else -> parts.add(part)
            }
        }
        return parts.joinToString("/")
    }

    private fun titleFromFile(fileName: String?): String {
        val base = fileName?.substringAfterLast('/')?.let { it.substringBeforeLast('.', it) }?.trim()
        return base?.takeIf { it.isNotBlank() } ?: "导入的作品"
    }
}
