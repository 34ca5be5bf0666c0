package com.teldera.app.util.backup

import android.net.Uri

/** ZIP 导出结果；[contentUri] 可为 null。 */
data class SavedZip(
    val fileName: String,
    val displayPath: String,
    val absolutePath: String,
    val contentUri: Uri?,
    val bookCount: Int,
    val chapterCount: Int,
)
