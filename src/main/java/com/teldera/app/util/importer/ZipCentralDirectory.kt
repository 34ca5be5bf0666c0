/*
 * Answers whether a ZIP file holds an entry of an exact name by reading only the end record and
 * the central directory headers through positional channel reads. find locates the end record and
 * swaps in ZIP64 values when a field holds the overflow marker. It then walks the headers and
 * gives true on a match, false after the last entry, and null when a structure does not parse.
 */
package com.teldera.app.util.importer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * 不解压正文，只读 ZIP 中央目录。
 *
 * 任何异常都返回 null，交给调用方处理。
 */
object ZipCentralDirectory {
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val ZIP64_LOCATOR_SIGNATURE = 0x07064b50
    private const val ZIP64_EOCD_SIGNATURE = 0x06064b50
    private const val CENTRAL_SIGNATURE = 0x02014b50
    /**
     * An end record is 22 bytes plus a comment of up to 65535 bytes, so it starts within this many
     * bytes of the file end.
     */
    private const val MAX_COMMENT_TAIL = 22 + 0xFFFF
    private const val MAX_ENTRY_NAME = 1024 * 1024
    private const val ZIP64_MARKER = 0xFFFF

    fun hasRootEntry(channel: FileChannel, entryName: String): Boolean? = try {
        find(channel, entryName)
    } catch (e: Exception) {
        null
    }

    private fun find(channel: FileChannel, entryName: String): Boolean? {
        val size = channel.size()
        if (size < 22L) return null
        val tailSize = minOf(size, MAX_COMMENT_TAIL.toLong()).toInt()
        val tail = ByteArray(tailSize)
        val tailOffset = size - tailSize
        readFully(channel, tailOffset, tail)
        var eocd = -1
        // Scans backward from the last place a 22-byte record fits, and accepts a signature only
        // if the comment length it declares ends inside the tail.
        for (index in tail.size - 22 downTo 0) {
            if (u32(tail, index) == EOCD_SIGNATURE && index + 22 + u16(tail, index + 20) <= tail.size) {
                eocd = index
                break
            }
        }
        if (eocd < 0) return null

        val eocdOffset = tailOffset + eocd
        var entries = u16(tail, eocd + 10).toLong()
        // u32 is signed, so the mask keeps sizes above 2 GiB positive: 0x80000000 stays
        // 2147483648.
        var centralSize = u32(tail, eocd + 12).toLong() and 0xFFFF_FFFFL
        var centralOffset = u32(tail, eocd + 16).toLong() and 0xFFFF_FFFFL
        // The value 0xFFFF or 0xFFFFFFFF in any of these fields means the real value is in the
        // ZIP64 record.
        if (entries == ZIP64_MARKER.toLong() ||
            centralSize == 0xFFFF_FFFFL ||
            centralOffset == 0xFFFF_FFFFL
        ) {
            val zip64 = readZip64(channel, eocdOffset) ?: return null
            entries = zip64.entries
            centralSize = zip64.centralSize
            centralOffset = zip64.centralOffset
        }
        if (entries <= 0L) return false

        val header = ByteArray(46)
        var offset = centralOffset
        var index = 0L
        while (index < entries) {
            readFully(channel, offset, header)
            if (u32(header, 0) != CENTRAL_SIGNATURE) return null
            val nameLength = u16(header, 28)
            val extraLength = u16(header, 30)
            val commentLength = u16(header, 32)
            if (nameLength > MAX_ENTRY_NAME) return null
            val name = ByteArray(nameLength)
            if (nameLength > 0) readFully(channel, offset + 46L, name)
            // Names are decoded as UTF-8 and compared case-sensitively after backslashes become
            // slashes, so "a/b" matches a stored "a\b" but not "A/b".
            if (String(name, Charsets.UTF_8).replace('\\', '/') == entryName) return true
            index += 1
            // A name, an extra field and a comment follow each 46-byte header, so the next header
            // starts past all three.
            offset += 46L + nameLength + extraLength + commentLength
        }
        return false
    }

    private fun readZip64(channel: FileChannel, eocdAbsolute: Long): Zip64Eocd? {
        if (eocdAbsolute < 20L) return null
        val locator = ByteArray(20)
        // The 20-byte ZIP64 locator sits directly before the end record and holds the ZIP64
        // record's offset at byte 8.
        readFully(channel, eocdAbsolute - 20L, locator)
        if (u32(locator, 0) != ZIP64_LOCATOR_SIGNATURE) return null
        val zip64Offset = u64(locator, 8)
        if (zip64Offset < 0L) return null
        val record = ByteArray(56)
        readFully(channel, zip64Offset, record)
        if (u32(record, 0) != ZIP64_EOCD_SIGNATURE) return null
        val entries = u64(record, 32)
        val centralSize = u64(record, 40)
        val centralOffset = u64(record, 48)
        // u64 reads signed values, so one with the top bit set comes out negative and is rejected.
        if (entries < 0L || centralSize <= 0L || centralOffset < 0L) return null
        return Zip64Eocd(entries, centralSize, centralOffset)
    }

    private fun readFully(channel: FileChannel, position: Long, target: ByteArray) {
        val buffer = ByteBuffer.wrap(target)
        var read = 0
        while (read < target.size) {
            // Short reads loop; end of file ends the loop and leads to the incomplete error below,
            // and a zero-byte read throws instead of spinning.
            val count = channel.read(buffer, position + read)
            if (count < 0) break
            if (count == 0) throw IllegalArgumentException("ZIP 读取停顿")
            read += count
        }
        if (read < target.size) throw IllegalArgumentException("ZIP 读取不完整")
    }

    private fun u16(bytes: ByteArray, index: Int): Int =
        ByteBuffer.wrap(bytes, index, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

    private fun u32(bytes: ByteArray, index: Int): Int =
        ByteBuffer.wrap(bytes, index, 4).order(ByteOrder.LITTLE_ENDIAN).int

    private fun u64(bytes: ByteArray, index: Int): Long =
        ByteBuffer.wrap(bytes, index, 8).order(ByteOrder.LITTLE_ENDIAN).long

    private data class Zip64Eocd(
        val entries: Long,
        val centralSize: Long,
        val centralOffset: Long,
    )
}
