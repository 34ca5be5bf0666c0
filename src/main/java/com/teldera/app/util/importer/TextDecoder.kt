/*
 * Turns raw bytes into text plus a label for the encoding used: a byte-order mark decides first,
 * then a strict UTF-8 decode, and GB18030 takes whatever UTF-8 rejects; every result ends with
 * only \n line endings.
 */
package com.teldera.app.util.importer

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

object TextDecoder {
    private val GB18030 = Charset.forName("GB18030")

    data class Result(val text: String, val charsetName: String)

    fun decode(bytes: ByteArray): Result {
        // Bytes EF BB BF 41 give text A with the UTF-8 BOM label, since the offset skips the mark.
        readBom(bytes)?.let { bom ->
            return Result(normalize(String(bytes, bom.offset, bytes.size - bom.offset, bom.charset)), bom.label)
        }
        strictUtf8(bytes)?.let { return Result(normalize(it), "UTF-8") }
        return Result(normalize(String(bytes, GB18030)), "GB18030")
    }

    private data class Bom(val charset: Charset, val offset: Int, val label: String)

    private fun readBom(bytes: ByteArray): Bom? = when {
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
            Bom(Charsets.UTF_8, 3, "UTF-8（带 BOM）")
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            Bom(Charsets.UTF_16LE, 2, "UTF-16 LE")
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            Bom(Charsets.UTF_16BE, 2, "UTF-16 BE")
        else -> null
    }

    /**
     * REPORT makes any invalid sequence throw, giving null instead of replacement characters, so
     * such bytes fall through to GB18030.
     */
    private fun strictUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

    /**
     * CRLF is replaced before a lone CR, so a\r\nb\rc becomes a\nb\nc without extra blank lines.
     */
    private fun normalize(text: String): String = text
        .removePrefix("\uFEFF")
        .replace("\r\n", "\n")
        .replace('\r', '\n')
}
