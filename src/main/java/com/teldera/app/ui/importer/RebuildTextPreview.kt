/*
 * Wraps the preview builder so that any exception comes back as a failed Result instead of
 * propagating.
 */
package com.teldera.app.ui.importer

import java.io.File
import java.nio.charset.Charset

/**
 * 用指定编码把原 txt 重新解码，重建该书的预览；charset 为 null 时自动探测。
 * 失败时返回 failure（原始异常一起带回）。
 */
internal fun rebuildTextPreview(
    file: File,
    book: PlanBook,
    charset: Charset?,
): Result<ImportPreviewBuilder.Result> = runCatching {
    // A missing source name falls back to a placeholder label, and the Markdown flag passes
    // through unchanged.
    ImportPreviewBuilder.textFile(
        file,
        book.textSourceName ?: "未命名文件",
        book.textSourceMarkdown,
        charset,
    )
}
