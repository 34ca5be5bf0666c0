package com.teldera.app.util

import java.io.File

/** 一次导出的结果：纯文本放在 [text]，ZIP / EPUB 放在 [zipFile]。 */
data class BookExportResult(
    val fileName: String,
    val mimeType: String,
    val text: String?,
    val zipFile: File?,
)
