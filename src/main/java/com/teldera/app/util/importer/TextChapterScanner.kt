/*
 * Scans a plain-text or Markdown book file without loading it whole, and splits it into chapters
 * described by absolute byte ranges. scan first settles the charset, either forced or detected in
 * this order: BOM, a UTF-16 heuristic, UTF-8 validity, then GB18030. It then streams the file once
 * line by line to collect heading positions, turns those positions into ranges, and rereads each
 * range to count words and check for visible text. readRange and readPreview later reopen the
 * file, seek to those same offsets and decode only that slice, so callers must pass the charset
 * named in Result.
 */
package com.teldera.app.util.importer

import com.teldera.app.util.WordCount
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.nio.charset.Charset
import kotlin.math.max
import kotlin.math.min

object TextChapterScanner {

    /**
     * startOffset and endOffset are absolute byte offsets into the file. For a heading chapter,
     * startOffset is just past the heading line's terminator, so the heading text is not part of
     * the range.
     */
    data class ScannedChapter(
        val title: String,
        val startOffset: Long,
        val endOffset: Long,
        val wordCount: Long
    )

    /**
     * charsetName is Charset.name() and can be passed back to Charset.forName for readRange.
     * hasText is true only if at least one kept chapter contains a character that is neither
     * whitespace nor U+FEFF.
     */
    data class Result(
        val charsetName: String,
        val charsetLabel: String,
        val bookTitle: String?,
        val chapters: List<ScannedChapter>,
        val warnings: List<String>,
        val hasText: Boolean
    )

    /**
     * HEAD_BYTES sets both the size of the encoding-check sample and the buffer size used for line
     * scanning. PREVIEW_BYTES limits how many bytes a preview reads, and PREVIEW_CHARS limits how
     * many decoded characters it returns.
     */
    private const val HEAD_BYTES = 8192
    private const val PREVIEW_BYTES = 32_768L
    private const val PREVIEW_CHARS = 4001
    private const val PREFACE_TITLE = "前言"

    /**
     * Returns null only when detectEncoding does. All other outcomes, including a file with no
     * headings or no text, produce a Result, with the situation reported through warnings or
     * hasText.
     */
    fun scan(file: File, fileName: String?, markdown: Boolean, forcedCharset: Charset? = null): Result? {
        // A forced charset skips detection completely. For UTF-16LE or UTF-16BE it still checks
        // for a matching BOM so the line scanner can step past it.
        val encoding = if (forcedCharset != null) encodingForForced(file, forcedCharset)
        else detectEncoding(file) ?: return null
        val fileTitle = titleFromFile(fileName)

        // 一遍线性流式扫描：逐行得到绝对字节偏移，边扫边记录标题。
        val plainHeads = ArrayList<Heading>()
        val mdHeads = ArrayList<MdHeading>()
        // start is the byte offset of the line's first byte and end is the offset just past its
        // terminator. A heading therefore spans [offset, contentStart).
        forEachLine(file, encoding.charset, encoding.hasUtf16Bom) { start, end, line ->
            val trimmed = line.trim()
            // Plain headings are collected even in Markdown mode, because markdownRanges falls
            // back to them when no heading level repeats.
            if (ChapterSplitter.isPlainHeading(trimmed)) {
                plainHeads.add(Heading(start, end, trimmed))
            }
            if (markdown) {
                ChapterSplitter.markdownHeading(trimmed)?.let { (level, title) ->
                    mdHeads.add(MdHeading(start, end, level, title))
                }
            }
        }

        val fileLength = file.length()
        val warnings = mutableListOf<String>()
        // uncertain is set only for UTF-16 detected without a BOM when no UTF-16 newline was seen.
        if (encoding.uncertain) {
            warnings.add("编码识别置信度低，如预览乱码请在“编码”中选择 UTF-16LE/UTF-16BE")
        }
        var bookTitle: String? = null

        val ranges: List<Range> = if (!markdown) {
            val built = plainRanges(plainHeads, fileLength, fileTitle)
            warnings.addAll(built.warnings)
            built.ranges
        } else {
            val built = markdownRanges(mdHeads, plainHeads, fileLength, fileTitle)
            warnings.addAll(built.warnings)
            bookTitle = built.bookTitle
            built.ranges
        }

        // 逐段读取并计数（不整本落内存）；空的或只含文件名的前言丢弃，全部无正文时 hasText=false。
        var hasText = false
        // Each range is decoded again from disk. Only the preface is allowed to disappear, and
        // ordinary chapters are kept even when empty.
        val chapters = ranges.mapNotNull { range ->
            if (range.title == PREFACE_TITLE) {
                val info = countRange(file, range.start, range.end, encoding.charset)
                if (!info.hasText) return@mapNotNull null
                // Markdown prefaces skip the title comparison, because markdownRanges already
                // starts the preface after the book heading line.
                if (markdown || !rangeEqualsTrimmed(file, range.start, range.end, encoding.charset, fileTitle)) {
                    hasText = true
                    ScannedChapter(range.title, range.start, range.end, info.count)
                } else null
            } else {
                val info = countRange(file, range.start, range.end, encoding.charset)
                if (info.hasText) hasText = true
                ScannedChapter(range.title, range.start, range.end, info.count)
            }
        }

        return Result(
            charsetName = encoding.charset.name(),
            charsetLabel = encoding.label,
            bookTitle = bookTitle,
            chapters = chapters,
            warnings = warnings,
            hasText = hasText
        )
    }

    /** 按绝对字节区间读取文本并做换行归一化，不经整本内存。 */
    fun readRange(file: File, startOffset: Long, endOffset: Long, charset: Charset): String {
        // An empty or inverted range gives "" without opening the file.
        if (endOffset <= startOffset) return ""
        // Ranges longer than Int.MAX_VALUE bytes are cut to that length, since a single ByteArray
        // cannot hold more.
        val len = min(endOffset - startOffset, Int.MAX_VALUE.toLong()).toInt()
        val bytes = ByteArray(len)
        FileInputStream(file).use { input ->
            input.channel.position(startOffset)
            var read = 0
            // read may return fewer bytes than asked for, so the loop keeps reading until len
            // bytes arrive or the stream reports end of file.
            while (read < len) {
                val n = input.read(bytes, read, len - read)
                if (n < 0) break
                read += n
            }
            // If the file ended early, only the bytes actually read are decoded. normalize then
            // removes a leading BOM and converts CR and CRLF to LF.
            return normalize(String(if (read == len) bytes else bytes.copyOf(read), charset))
        }
    }

    /** 预览读取：只读区间开头少量字节，不整段加载。 */
    fun readPreview(file: File, startOffset: Long, endOffset: Long, charset: Charset): String {
        // Both limits apply. A 100 000-byte chapter reads only bytes [start, start+32768), and the
        // decoded text is then cut to its first 4001 characters.
        val previewEnd = min(endOffset, startOffset + PREVIEW_BYTES)
        return readRange(file, startOffset, previewEnd, charset).take(PREVIEW_CHARS)
    }

    /**
     * offset is where the heading line starts and contentStart is just past its line terminator.
     * The previous chapter ends at offset and this chapter's body begins at contentStart.
     */
    private data class Heading(val offset: Long, val contentStart: Long, val text: String)
    private data class MdHeading(val offset: Long, val contentStart: Long, val level: Int, val title: String)
    private data class Range(val title: String, val start: Long, val end: Long)
    private data class Built(
        val ranges: List<Range>,
        val warnings: List<String>,
        val bookTitle: String? = null
    )

    /**
     * Example with length 1000 and headings at lines [120,135) and [500,512). The result is a
     * preface [0,120), then [135,500) and [512,1000), each chapter titled by its trimmed heading
     * line.
     */
    private fun plainRanges(heads: List<Heading>, fileLength: Long, fileTitle: String): Built {
        /**
         * With no headings the whole file becomes one chapter, and a warning says so.
         */
        if (heads.isEmpty()) {
            return Built(
                ranges = listOf(Range("全文", 0, fileLength)),
                warnings = listOf("没找到「第 X 章」这类标题，整篇作为一章导入")
            )
        }
        val ranges = mutableListOf<Range>()
        /**
         * A preface is added only when bytes come before the first heading. A heading on the first
         * line gives none.
         */
        if (heads.first().offset > 0) ranges.add(Range(PREFACE_TITLE, 0, heads.first().offset))
        heads.forEachIndexed { index, head ->
            val end = heads.getOrNull(index + 1)?.offset ?: fileLength
            ranges.add(Range(head.text, head.contentStart, end))
        }
        return Built(ranges, emptyList())
    }

    private fun markdownRanges(
        mdHeads: List<MdHeading>,
        plainHeads: List<Heading>,
        fileLength: Long,
        fileTitle: String
    ): Built {
        // The chapter level is the smallest heading level that appears at least twice. With one
        // "#" title and five "##" headings, level 1 is filtered out because its count is 1, so
        // level 2 becomes the chapter level.
        val levelCounts = mdHeads.groupingBy { it.level }.eachCount().filter { it.value >= 2 }
        val chapterLevel = levelCounts.keys.minOrNull()
        // If no level repeats, the plain-heading ranges are used, and their warnings are replaced
        // by a single Markdown fallback warning.
        if (mdHeads.isEmpty() || chapterLevel == null) {
            val built = plainRanges(plainHeads, fileLength, fileTitle)
            return Built(built.ranges, listOf("没找到 Markdown 标题，按纯文本规则导入"))
        }
        val chapterHeads = mdHeads.filter { it.level == chapterLevel }
        val first = chapterHeads.first()
        // The book heading is the first heading that both comes before the first chapter heading
        // and sits at a shallower level. Deeper headings between chapters stay inside the chapter
        // bodies.
        val bookHead = mdHeads.firstOrNull { it.offset < first.offset && it.level < chapterLevel }
        val book = bookHead
            ?.let { ChapterSplitter.stripInlineMarkdown(it.title) }
            ?.takeIf { it.isNotBlank() }

        val ranges = mutableListOf<Range>()
        // With a book heading, the preface starts after that heading's line so the title is not
        // repeated as preface text.
        val prefaceStart = bookHead?.contentStart ?: 0L
        if (prefaceStart < first.offset) {
            ranges.add(Range(PREFACE_TITLE, prefaceStart, first.offset))
        }
        chapterHeads.forEachIndexed { index, head ->
            val end = chapterHeads.getOrNull(index + 1)?.offset ?: fileLength
            // A heading whose text is blank after removing inline markup gets a numbered title
            // based on its 1-based position among the chapter headings.
            val title = ChapterSplitter.stripInlineMarkdown(head.title).ifBlank { "第 ${index + 1} 章" }
            ranges.add(Range(title, head.contentStart, end))
        }
        return Built(ranges, emptyList(), bookTitle = book)
    }

    // region 统计（分块解码，避免整章 String）

    private data class CountInfo(val count: Long, val hasText: Boolean)

    /**
     * The reader owns the FileInputStream, so closing the reader closes the file. RangeInputStream
     * stops the decoder from reading past end.
     */
    private fun openRangeReader(file: File, start: Long, end: Long, charset: Charset): InputStreamReader {
        val input = FileInputStream(file)
        input.channel.position(start)
        return InputStreamReader(RangeInputStream(input, end - start), charset)
    }

    private fun countRange(file: File, start: Long, end: Long, charset: Charset): CountInfo {
        // An empty or inverted range counts as zero words with no text, and the file is not
        // opened.
        if (end <= start) return CountInfo(0, false)
        val state = WordCount.CountingState()
        var hasText = false
        openRangeReader(file, start, end, charset).use { reader ->
            val buffer = CharArray(65536)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                if (!hasText) {
                    // The text check runs only until the first visible character is found. After
                    // that, chunks go straight to the counter.
                    hasText = (0 until read).any { !buffer[it].isWhitespace() && buffer[it] != '\uFEFF' }
                }
                // The count is built up chunk by chunk in WordCount.CountingState, so a whole
                // chapter never exists as one String.
                state.add(String(buffer, 0, read))
            }
        }
        return CountInfo(state.count(), hasText)
    }

    /** 去掉首尾空白后区间内容是否与标题完全相等（决定同名标题的前言是否丢弃）。 */
    private fun rangeEqualsTrimmed(file: File, start: Long, end: Long, charset: Charset, expected: String): Boolean {
        // A blank title never matches, so such a preface is always kept.
        val target = expected.trim()
        if (target.isEmpty()) return false
        var read = 0
        var started = false
        var mismatch = false
        openRangeReader(file, start, end, charset).use { reader ->
            val buffer = CharArray(8192)
            loop@ while (true) {
                val n = reader.read(buffer)
                if (n < 0) break
                var i = 0
                while (i < n) {
                    val c = buffer[i]
                    // Leading whitespace and BOM characters are skipped before comparison starts.
                    if (!started) {
                        if (c.isWhitespace() || c == '\uFEFF') { i++; continue }
                        started = true
                    }
                    // Once the whole title has matched, only whitespace may follow. For title
                    // "Book", content "\n Book \n" matches, while "Book one" and "Bo" do not.
                    if (read < target.length) {
                        if (c != target[read]) { mismatch = true; break@loop }
                        read++
                    } else if (!c.isWhitespace()) {
                        mismatch = true  // 超出标题后仍有正文 → 前言确有“不同”内容，保留
                        break@loop
                    }
                    i++
                }
            }
        }
        // started is false for all-whitespace content, which therefore never counts as equal to
        // the title.
        return started && !mismatch && read == target.length
    }

    /** 按绝对字节区间读取的流（原始字节，后由 InputStreamReader 解码）。 */
    private class RangeInputStream(input: FileInputStream, private var remaining: Long) : FilterInputStream(input) {
        /**
         * The byte count drops only on a successful read, so reaching end of file early leaves
         * remaining unchanged.
         */
        override fun read(): Int {
            if (remaining <= 0) return -1
            val value = super.read()
            if (value >= 0) remaining--
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (remaining <= 0) return -1
            // Each request is shortened to the bytes left, so the reader never receives bytes past
            // the range end even when its buffer is larger.
            val read = super.read(buffer, offset, min(length.toLong(), remaining).toInt())
            if (read > 0) remaining -= read
            return read
        }
    }

    // endregion

    // region 编码识别（BOM → UTF-16 无 BOM → UTF-8 → GB18030）

    private data class Encoding(
        val charset: Charset,
        val label: String,
        val hasUtf16Bom: Boolean = false,
        val uncertain: Boolean = false
    )

    /**
     * The result is never marked uncertain, and its label carries the charset name plus whether a
     * BOM was found.
     */
    private fun encodingForForced(file: File, charset: Charset): Encoding {
        val type = charset.name()
        var hasBom = false
        /**
         * The BOM is honoured only when it matches the forced byte order. A UTF-16LE file forced
         * to UTF-16BE is read with its BOM counted as data.
         */
        if (type == "UTF-16LE" || type == "UTF-16BE") {
            val bom = ByteArray(2)
            val read = file.inputStream().use { it.read(bom) }
            hasBom = read == 2 && ((type == "UTF-16LE" && bom[0] == 0xFF.toByte() && bom[1] == 0xFE.toByte()) ||
                (type == "UTF-16BE" && bom[0] == 0xFE.toByte() && bom[1] == 0xFF.toByte()))
        }
        return Encoding(charset, "$type（手动${if (hasBom) "，带 BOM" else ""}）", hasBom, false)
    }

    private fun detectEncoding(file: File): Encoding? {
        val bom = ByteArray(4)
        // A single read of up to 4 bytes is enough here, because a file shorter than 2 bytes
        // simply skips every BOM test.
        val read = file.inputStream().use { it.read(bom) }
        if (read >= 2) {
            val b0 = bom[0].toInt() and 0xFF
            val b1 = bom[1].toInt() and 0xFF
            when {
                b0 == 0xFF && b1 == 0xFE -> return Encoding(Charset.forName("UTF-16LE"), "UTF-16LE（带 BOM）", true, false)
                b0 == 0xFE && b1 == 0xFF -> return Encoding(Charset.forName("UTF-16BE"), "UTF-16BE（带 BOM）", true, false)
            }
        }
        // A UTF-8 BOM does not set hasUtf16Bom. Line decoding removes it from the first line
        // instead, and normalize removes it from read ranges.
        if (read >= 3 && bom[0].toInt() and 0xFF == 0xEF && bom[1].toInt() and 0xFF == 0xBB &&
            bom[2].toInt() and 0xFF == 0xBF
        ) {
            return Encoding(Charsets.UTF_8, "UTF-8（带 BOM）", false, false)
        }
        val analysis = analyzeWithoutBom(file)
        looksLikeUtf16WithoutBom(analysis)?.let { return it }
        // GB18030 is the fallback whenever the bytes are neither UTF-16-like nor valid UTF-8,
        // including when validation stopped at the early break.
        if (analysis.utf8Valid) return Encoding(Charsets.UTF_8, "UTF-8", false, false)
        return Encoding(Charset.forName("GB18030"), "GB18030", false, false)
    }

    private data class EncodingAnalysis(
        val total: Long,
        val zeroEven: Long,
        val zeroOdd: Long,
        val leNewlines: Long,
        val beNewlines: Long,
        val head: ByteArray,
        val utf8Valid: Boolean
    )

    /** 一遍扫描：零字节偶/奇分布、LF 奇偶位、UTF-8 合法性、前 8KB 头部（边读边判，不整文件驻内存）。 */
    private fun analyzeWithoutBom(file: File): EncodingAnalysis {
        var total = 0L
        var zeroEven = 0L
        var zeroOdd = 0L
        var leNewlines = 0L
        var beNewlines = 0L
        val head = ByteArrayOutputStream()

        var utf8Valid = true
        var pending = 0
        var pendingCode = 0
        var pendingMin = 0
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            var prev = -1L
            var prevByte = -1
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                for (i in 0 until n) {
                    val b = buffer[i].toInt() and 0xFF
                    // pos is the absolute file offset, so even and odd parity stays correct across
                    // buffer boundaries.
                    val pos = total + i
                    if (head.size() < HEAD_BYTES) head.write(b)
                    // In UTF-16 text the zero high bytes of ASCII characters land on one parity:
                    // odd offsets for little-endian and even offsets for big-endian.
                    if (b == 0) if (pos % 2L == 0L) zeroEven++ else zeroOdd++
                    if (prevByte == 0x0A && b == 0x00 && prev >= 0 && prev % 2L == 0L) leNewlines++
                    if (prevByte == 0x00 && b == 0x0A && prev >= 0 && prev % 2L == 0L) beNewlines++
                    prevByte = b
                    prev = pos

                    // This is a state machine for UTF-8. pending holds how many continuation bytes
                    // are still expected, pendingCode holds the partial code point, and pendingMin
                    // holds the smallest value allowed for that length.
                    if (utf8Valid) {
                        if (pending == 0) {
                            when {
                                b <= 0x7F -> Unit
                                // C0 and C1 are never accepted as lead bytes, because any two-byte
                                // form built from them would be overlong.
                                b in 0xC2..0xDF -> { pending = 1; pendingCode = b and 0x1F; pendingMin = 0x80 }
                                b in 0xE0..0xEF -> { pending = 2; pendingCode = b and 0x0F; pendingMin = 0x800 }
                                b in 0xF0..0xF4 -> { pending = 3; pendingCode = b and 0x07; pendingMin = 0x10000 }
                                else -> utf8Valid = false
                            }
                        } else if (b in 0x80..0xBF) {
                            // Example: E4 B8 AD builds 0x4, then 0x138, then 0x4E2D. That value is
                            // at least 0x800, so it is valid. E0 80 80 builds 0, which is below
                            // 0x800, so it is rejected as overlong.
                            pendingCode = (pendingCode shl 6) or (b and 0x3F)
                            if (--pending == 0) {
                                if (pendingCode < pendingMin || pendingCode in 0xD800..0xDFFF || pendingCode > 0x10FFFF) {
                                    utf8Valid = false
                                }
                            }
                        } else utf8Valid = false
                    }
                }
                total += n
                // The scan stops after the whole buffer in which the first UTF-16 newline was
                // seen. total and the counts then cover only the bytes read so far.
                if (leNewlines > 0 || beNewlines > 0) break  // 已见到 UTF-16 换行，提前结束扫描
            }
        }
        /**
         * A multibyte sequence still open when reading stops makes the UTF-8 result false.
         */
        if (pending != 0) utf8Valid = false
        return EncodingAnalysis(total, zeroEven, zeroOdd, leNewlines, beNewlines, head.toByteArray(), utf8Valid)
    }

    /** UTF-16 无 BOM 启发式：零字节偶/奇分布 + LF 奇偶位。 */
    private fun looksLikeUtf16WithoutBom(analysis: EncodingAnalysis): Encoding? {
        // Files shorter than 4 bytes are never treated as UTF-16 without a BOM.
        if (analysis.total < 4) return null
        val dominant = max(analysis.zeroEven, analysis.zeroOdd)
        // This requires at least 40% of all bytes to be zeros on one parity. For example, 100
        // ASCII characters in UTF-16LE give 200 bytes with 100 zeros at odd offsets, and 1000 >=
        // 800 passes the test.
        val dominantIsZeroHeavy = dominant >= 4L && dominant * 10L >= analysis.total * 4L
        val hasUtf16Newline = analysis.leNewlines >= 1L || analysis.beNewlines >= 1L
        // At least two zero bytes on one offset parity reach the header decode check below; a
        // single stray zero byte in UTF-8 or GB18030 text does not.
        val hasZeroPairs = dominant >= 2L
        if (!dominantIsZeroHeavy && !hasUtf16Newline && !hasZeroPairs) return null

        // Big-endian wins when big-endian newlines outnumber little-endian ones. With equal counts
        // it is chosen when more zero bytes sit at even offsets (the high byte comes first);
        // otherwise little-endian is used.
        val littleEndian = if (analysis.leNewlines <= analysis.beNewlines &&
            (analysis.beNewlines > analysis.leNewlines || analysis.zeroEven > analysis.zeroOdd)
        ) false else true
        val charset = Charset.forName(if (littleEndian) "UTF-16LE" else "UTF-16BE")

        // 解码头部验证：若仍有 ASCII 控制字符（非换行类），判定会乱，放弃。
        val evenLen = analysis.head.size - analysis.head.size % 2
        val decoded = String(analysis.head, 0, evenLen, charset)
        // If the decoded sample still contains control characters other than line breaks and tab,
        // the wrong byte order or a non-UTF-16 file is assumed, and detection continues with the
        // UTF-8 check.
        if (decoded.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) return null

        // The result is marked uncertain when detection relied only on the zero-byte patterns,
        // with no UTF-16 newline seen.
        return Encoding(
            charset,
            if (littleEndian) "UTF-16LE（无 BOM）" else "UTF-16BE（无 BOM）",
            false,
            !hasUtf16Newline
        )
    }

    // endregion

    // region 流式逐行（统一支持单字节与 UTF-16）

    private fun forEachLine(
        file: File,
        charset: Charset,
        hasUtf16Bom: Boolean,
        action: (startOffset: Long, endOffset: Long, line: String) -> Unit
    ) {
        // UTF-16 needs its own path because its newline is two bytes, while a single 0x0A or 0x0D
        // byte can appear inside other characters.
        if (charset.name().startsWith("UTF-16")) {
            return forEachLineUtf16(file, charset, hasUtf16Bom, action)
        }
        // For UTF-8 and GB18030, the bytes 0x0A and 0x0D occur only as those ASCII characters, so
        // splitting on raw bytes never cuts a multibyte character. The pushback slot of one byte
        // returns the byte after a lone CR.
        PushbackInputStream(BufferedInputStream(file.inputStream(), HEAD_BYTES), 1).use { input ->
            var offset = 0L
            var pending = ByteArrayOutputStream()
            var pendingStart = 0L
            var atFileStart = true
            while (true) {
                val value = input.read()
                if (value < 0) {
                    if (pending.size() > 0) {
                        action(pendingStart, pendingStart + pending.size(), decode(pending, charset, atFileStart))
                    }
                    break
                }
                if (value != 0x0A && value != 0x0D) {
                    // pendingStart is set only at a line's first byte. An empty line keeps the
                    // value set at the previous line end, which equals offset.
                    if (pending.size() == 0) pendingStart = offset
                    pending.write(value)
                    offset += 1
                    continue
                }
                // 行结束：CRLF 合并为一个结束符
                val terminator: Long = if (value == 0x0D) {
                    // Example: "ab\r\ncd" gives "ab" with range [0,4) and "cd" with range [4,6).
                    // In "ab\rcd" the c is pushed back and the first line ends at 3.
                    val next = input.read()
                    when {
                        next < 0 -> 1
                        next == 0x0A -> 2
                        else -> { input.unread(next); 1 }
                    }
                } else 1
                // The line end includes its terminator, so the next line and any heading's
                // contentStart begin just after it.
                val lineEnd = offset + terminator
                action(pendingStart, lineEnd, decode(pending, charset, atFileStart))
                // Only the first line is checked for a BOM, since one can occur only at the very
                // start of the file.
                atFileStart = false
                offset = lineEnd
                pending = ByteArrayOutputStream()
                pendingStart = lineEnd
            }
        }
    }

    /** UTF-16：按 2 字节成对读入扫描换行，offset 按code unit×2 计。BOM 跳过并计入偏移。 */
    private fun forEachLineUtf16(
        file: File,
        charset: Charset,
        hasBom: Boolean,
        action: (startOffset: Long, endOffset: Long, line: String) -> Unit
    ) {
        // Any UTF-16 charset name other than exactly UTF-16LE is read as big-endian.
        val bigEndian = charset.name() != "UTF-16LE"
        PushbackInputStream(BufferedInputStream(file.inputStream(), HEAD_BYTES), 2).use { input ->
            if (hasBom) { input.read(); input.read() }  // 跳过 FF FE / FE FF
            // The skipped BOM still counts in offsets, so the first line starts at byte 2 and
            // readRange offsets stay absolute.
            var offset = if (hasBom) 2L else 0L
            var pending = ByteArrayOutputStream()
            var pendingStart = offset
            var atFileStart = true
            while (true) {
                val b0 = input.read()
                if (b0 < 0) break
                val b1 = input.read()
                if (b1 < 0) break
                // Bytes are paired in file order and assembled by byte order. If a single byte is
                // left at the end, the loop stops and that byte is not passed to action.
                val code = if (bigEndian) (b0 shl 8) or b1 else (b1 shl 8) or b0
                // A line break is recognised only when a whole code unit equals CR or LF, so a
                // zero high or low byte belonging to another character never splits a line.
                if (code == 0x0A || code == 0x0D) {
                    var end = offset + 2
                    if (code == 0x0D) {
                        val n0 = input.read()
                        val n1 = input.read()
                        if (n0 >= 0 && n1 >= 0) {
                            val next = if (bigEndian) (n0 shl 8) or n1 else (n1 shl 8) or n0
                            // The two bytes are unread in reverse order so that n0 is read again
                            // first.
                            if (next == 0x0A) end += 2 else { input.unread(n1); input.unread(n0) }
                        } else {
                            // Near the end of file only the bytes that were actually read are
                            // pushed back.
                            if (n0 >= 0) input.unread(n0)
                            if (n1 >= 0) input.unread(n1)
                        }
                    }
                    action(pendingStart, end, decode(pending, charset, atFileStart))
                    atFileStart = false
                    pending = ByteArrayOutputStream()
                    offset = end
                    pendingStart = end
                } else {
                    pending.write(b0)
                    pending.write(b1)
                    offset += 2
                }
            }
            // The last line, when it has no terminator, ends at its final byte.
            if (pending.size() > 0) {
                action(pendingStart, pendingStart + pending.size(), decode(pending, charset, atFileStart))
            }
        }
    }

    /**
     * Each line is decoded on its own. Because splits happen only at line-break bytes or code
     * units, a line's bytes always form whole characters.
     */
    private fun decode(line: ByteArrayOutputStream, charset: Charset, stripStartBom: Boolean): String {
        val text = String(line.toByteArray(), charset)
        // 单字节编码的 UTF-8 BOM 只影响首行；UTF-16 的 BOM 已在函数入口跳过。
        return if (stripStartBom) text.removePrefix("\uFEFF") else text
    }

    // endregion

    private fun normalize(text: String): String =
        text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')

    /**
     * Keeps the part of the name after the last '/' and removes the last extension, so
     * "dir/Novel.txt" becomes "Novel". A null name, or one that is blank after this, such as
     * "dir/.txt", gets a fixed default title.
     */
    private fun titleFromFile(sourceName: String?): String =
        sourceName?.substringAfterLast('/')?.substringBeforeLast('.')?.trim()
            ?.takeIf { it.isNotBlank() } ?: "导入的作品"
}
