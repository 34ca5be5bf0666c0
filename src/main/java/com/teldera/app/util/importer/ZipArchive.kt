/*
 * Unpacks a ZIP held in memory into a map from slash-separated entry name to bytes, in archive
 * order. It skips directories, macOS metadata, the word/ media, embeddings, fonts and theme
 * folders, and files with media, font, style, script, pdf or zip extensions. Three caps bound the
 * work (entry count, size of one entry and total unpacked size), and each is enforced by throwing
 * ImportException. find then looks up entries and tolerates differences in letter case.
 */
package com.teldera.app.util.importer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.LinkedHashMap
import java.util.zip.ZipInputStream

object ZipArchive {
    private const val MAX_ENTRIES = 10_000
    private const val MAX_ENTRY_BYTES = 50 * 1024 * 1024
    private const val MAX_TOTAL_BYTES = 160L * 1024 * 1024

    private val MEDIA_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg",
        "ttf", "otf", "woff", "woff2",
        "css", "js",
        "mp3", "mp4", "m4a", "ogg", "wav",
        "pdf", "zip",
    )

    fun read(bytes: ByteArray, charset: Charset = Charsets.UTF_8): LinkedHashMap<String, ByteArray> {
        val result = LinkedHashMap<String, ByteArray>()
        // The counter also rises for skipped entries, so directories and junk count toward
        // MAX_ENTRIES.
        var entries = 0
        var totalBytes = 0L
        ZipInputStream(ByteArrayInputStream(bytes), charset).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries += 1
                if (entries > MAX_ENTRIES) {
                    throw ImportException("压缩包里的文件太多（超过 $MAX_ENTRIES 个）")
                }
                val name = entry.name.replace('\\', '/')
                if (entry.isDirectory || isJunk(name)) {
                    zip.closeEntry()
                    continue
                }
                // Sizes come from the bytes actually inflated, not from the size the entry header
                // declares, so a wrong declared size does not affect the limits.
                val content = readLimited(zip, MAX_ENTRY_BYTES)
                totalBytes += content.size
                if (totalBytes > MAX_TOTAL_BYTES) {
                    throw ImportException("压缩包解压后超过 ${MAX_TOTAL_BYTES / 1024 / 1024} MB，已停止导入")
                }
                // When two names match after backslash normalization, the first entry wins.
                result.putIfAbsent(name, content)
                zip.closeEntry()
            }
        }
        return result
    }

    fun find(entries: Map<String, ByteArray>, path: String): ByteArray? {
        // An exact match is tried first; otherwise the first key in map order that matches
        // ignoring case is returned.
        entries[path]?.let { return it }
        val lower = path.lowercase()
        return entries.entries.firstOrNull { it.key.lowercase() == lower }?.value
    }

    private fun isJunk(name: String): Boolean {
        val lower = name.lowercase()
        return lower.contains("__macosx/") ||
            lower.endsWith(".ds_store") ||
            lower.startsWith("word/media/") ||
            lower.startsWith("word/embeddings/") ||
            lower.startsWith("word/fonts/") ||
            lower.startsWith("word/theme/") ||
            lower.substringAfterLast('.', "") in MEDIA_EXTENSIONS
    }

    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32 * 1024)
        var written = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            written += read
            // The check runs before writing, so an entry of exactly limit bytes passes and one
            // byte more throws.
            if (written > limit) {
                throw ImportException("压缩包里的单个文件超过 ${limit / 1024 / 1024} MB")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
