package com.teldera.app.util.importer

import java.io.File

/** 按需读取正文的轻量引用。 */
data class LazyContentRef(
    val file: File,
    val entryName: String? = null,
    val splitIndex: Int? = null,
    val splitTitle: String = "",
    val markdown: Boolean = false,
    val titledEntry: Boolean = false,
    val startOffset: Long? = null,
    val endOffset: Long? = null,
    val charsetName: String? = null,
)
