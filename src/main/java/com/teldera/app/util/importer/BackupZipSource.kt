/*
 * Reads text entries from a backup zip opened by openZip, which reopens the archive with GBK names
 * when they are not UTF-8. readPreview takes a capped byte prefix, cuts any split UTF-8 sequence
 * at its end and decodes it. readText and readFullText read a whole entry and throw
 * ImportException once it passes its limit. Counted reads add to totalBytesRead, which is shared
 * by the whole instance, so the archive-wide cap applies across every call until close.
 */
package com.teldera.app.util.importer

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.text.Charsets

/**
 * 备份压缩包的流式读取入口，按条目读取，并限制单个条目大小与解压总量。
 */
class BackupZipSource(file: File) : Closeable {
    private val zip: ZipFile = openZip(file)
    /**
     * Running sum of bytes from counted reads on this instance. It is never reset, so it caps the
     * total over all entries read.
     */
    private var totalBytesRead = 0L

    fun hasEntry(name: String): Boolean = zip.getEntry(name) != null

    /**
     * Directories are dropped and backslashes become '/', so a listed name can differ from the
     * stored one, and readEntryBytes retries the stored form.
     */
    fun entryNames(): List<String> = zip.entries().asSequence()
        .filter { !it.isDirectory }
        .map { it.name.replace('\\', '/') }
        .toList()

    /**
     * Preview reads stop quietly at PREVIEW_BYTES instead of failing, and they do not count toward
     * the total.
     */
    fun readPreview(entryName: String): String {
        val bytes = readEntryBytes(entryName, PREVIEW_BYTES, countTotal = false, hardLimit = false)
        // 预览按字节截取，截出半个 UTF-8 字符会渲染成乱码
        return TextDecoder.decode(trimIncompleteUtf8(bytes)).text.take(PREVIEW_CHARS)
    }

    fun readFullText(entryName: String): String = readText(entryName, MAX_ENTRY_BYTES, countTotal = true)

    fun readText(entryName: String, maxBytes: Long, countTotal: Boolean = false): String {
        val bytes = readEntryBytes(entryName, maxBytes, countTotal = countTotal, hardLimit = true)
        return TextDecoder.decode(bytes).text
    }

    private fun readEntryBytes(entryName: String, limit: Long, countTotal: Boolean, hardLimit: Boolean): ByteArray {
        // entryNames lists backslash separators as '/', so a listed name is also tried as stored.
        val entry = zip.getEntry(entryName) ?: zip.getEntry(entryName.replace('/', '\\'))
            ?: throw ImportException("备份里缺少文件：$entryName")
        zip.getInputStream(entry).use { inputStream ->
            return inputStream.readLimited(limit, countTotal = countTotal, hardLimit = hardLimit)
        }
    }

    private fun InputStream.readLimited(limit: Long, countTotal: Boolean, hardLimit: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var count = 0L
        while (true) {
            // With hardLimit, one extra byte is let through so that overflow can be seen. For
            // limit 10, an entry of exactly 10 bytes passes and an eleventh byte throws. With a
            // soft limit, reading stops at 10.
            val remaining = (limit - count) + if (hardLimit) 1 else 0
            if (remaining <= 0) break
            val read = read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) break
            count += read
            if (hardLimit && count > limit) {
                throw ImportException("备份里的单个文件超过 ${limit / 1024 / 1024} MB")
            }
            if (countTotal) {
                totalBytesRead += read
                if (totalBytesRead > MAX_TOTAL_BYTES) {
                    throw ImportException("备份解压后的正文总量超过 ${MAX_TOTAL_BYTES / 1024 / 1024} MB")
                }
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    override fun close() {
        zip.close()
    }

    /**
     * Walks back over up to three continuation bytes (10xxxxxx) to the lead byte, then drops the
     * whole sequence if fewer bytes follow than the lead announces. For example, with bytes ending
     * in E4 B8, the lead E4 expects 3 bytes but only 2 are present, so both are cut.
     */
    private fun trimIncompleteUtf8(bytes: ByteArray): ByteArray {
        if (bytes.isEmpty()) return bytes
        var index = bytes.size - 1
        var continuation = 0
        while (index >= 0 && bytes[index].toInt() and 0xC0 == 0x80 && continuation < 3) {
            continuation++
            index--
        }
        // Every byte examined was a continuation byte, so there is no lead byte to measure
        // against.
        if (index < 0) return bytes
        val lead = bytes[index].toInt()
        val expected = when {
            lead and 0x80 == 0 -> 1
            lead and 0xE0 == 0xC0 -> 2
            lead and 0xF0 == 0xE0 -> 3
            lead and 0xF8 == 0xF0 -> 4
            else -> 0
        }
        return if (expected != 0 && bytes.size - index < expected) bytes.copyOf(index) else bytes
    }

    private companion object {
        const val MAX_ENTRY_BYTES = 128L * 1024 * 1024
        const val MAX_TOTAL_BYTES = 1024L * 1024 * 1024
        const val PREVIEW_BYTES = 32 * 1024L
        const val PREVIEW_CHARS = 4001
    }
}

/**
 * The GBK reopen is the only fallback, so a failure to open the archive as GBK reaches the caller.
 */
private fun openZip(file: File): ZipFile {
    return try {
        // Entry names are read as UTF-8 first, all of them here, so a name that is not UTF-8
        // fails now (IllegalArgumentException, or ZipException where opening checks the names)
        // and the archive is reopened as GBK.
        ZipFile(file, Charsets.UTF_8).apply {
            try {
                entries().asSequence().forEach { it.name }
            } catch (e: IllegalArgumentException) {
                // Closes the UTF-8 handle before rethrowing, so the GBK reopen does not leave it
                // open.
                close()
                throw e
            }
        }
    } catch (_: IllegalArgumentException) {
        ZipFile(file, Charset.forName("GBK"))
    } catch (_: ZipException) {
        ZipFile(file, Charset.forName("GBK"))
    }
}
