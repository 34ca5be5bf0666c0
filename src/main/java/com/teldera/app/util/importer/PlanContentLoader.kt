/*
 * Turns a LazyContentRef into text by one of three routes: a byte range of a plain file, one
 * chapter of a split whole text, or a whole file or ZIP entry. Opened ZIP sources, decoded plain
 * files and split results stay cached until close, so refs to one source reuse that work.
 */
package com.teldera.app.util.importer

import java.io.Closeable
import java.io.File
import java.nio.charset.Charset

/** 按需打开 ZIP 并缓存已读取文本与分章结果的内容读取器。 */
class PlanContentLoader : Closeable {
    private val zips = mutableMapOf<File, BackupZipSource>()
    private val textCache = mutableMapOf<File, String>()
    private val splitCache = mutableMapOf<SplitKey, List<ImportChapterDraft>>()

    /**
     * Offsets win over a split index, and a missing charset name means UTF-8.
     */
    fun readFull(ref: LazyContentRef): String = when {
        ref.startOffset != null && ref.endOffset != null ->
            TextChapterScanner.readRange(
                file = ref.file,
                startOffset = ref.startOffset,
                endOffset = ref.endOffset,
                charset = Charset.forName(ref.charsetName ?: "UTF-8"),
            ).trim()
        ref.splitIndex != null -> selectSplitChapter(ref)
        else -> rawText(ref).let {
            if (ref.titledEntry) ZipChapterText.contentOnly(it) else it
        }
    }

    fun readPreview(ref: LazyContentRef): String = when {
        ref.startOffset != null && ref.endOffset != null ->
            TextChapterScanner.readPreview(
                file = ref.file,
                startOffset = ref.startOffset,
                endOffset = ref.endOffset,
                charset = Charset.forName(ref.charsetName ?: "UTF-8"),
            ).trim().take(PREVIEW_CHARS)
        // A split chapter goes through readFull instead, since locating it needs the whole text
        // split first.
        ref.entryName != null && ref.splitIndex == null ->
            zip(ref.file).readPreview(ref.entryName).let {
                if (ref.titledEntry) ZipChapterText.contentOnly(it) else it
            }.take(PREVIEW_CHARS)
        else -> readFull(ref).take(PREVIEW_CHARS)
    }

    private fun rawText(ref: LazyContentRef): String = if (ref.entryName != null) {
        zip(ref.file).readFullText(ref.entryName)
    } else {
        // Only plain files land in textCache; ZIP entries go through the cached BackupZipSource.
        textCache.getOrPut(ref.file) { TextDecoder.decode(ref.file.readBytes()).text }
    }

    private fun selectSplitChapter(ref: LazyContentRef): String {
        val index = ref.splitIndex ?: return rawText(ref)
        // The key omits the index, so all chapters of one split share one cached list.
        val key = SplitKey(ref.file, ref.entryName, ref.splitTitle, ref.markdown)
        val chapters = splitCache.getOrPut(key) {
            val raw = rawText(ref)
            if (ref.markdown) ChapterSplitter.splitMarkdown(raw, ref.splitTitle).chapters
            else ChapterSplitter.splitPlainText(raw, ref.splitTitle).chapters
        }
        // For example, splitIndex 5 against three chapters throws, and the message reports chapter
        // 6.
        return chapters.getOrNull(index)?.content
            ?: throw ImportException("文件内容已变化，无法定位第 ${index + 1} 章，请重新选择文件")
    }

    private fun zip(file: File): BackupZipSource = zips.getOrPut(file) { BackupZipSource(file) }

    override fun close() {
        // runCatching keeps one failing close from skipping the rest; the cleared maps let later
        // calls reopen sources.
        zips.values.forEach { runCatching { it.close() } }
        zips.clear()
        textCache.clear()
        splitCache.clear()
    }

    private data class SplitKey(
        val file: File,
        val entryName: String?,
        val splitTitle: String,
        val markdown: Boolean,
    )

    private companion object {
        const val PREVIEW_CHARS = 4001
    }
}
