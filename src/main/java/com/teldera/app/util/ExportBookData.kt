package com.teldera.app.util

/** 导出用的一本书：章节与相关内容均为 (标题, 正文)。 */
data class ExportBookData(
    val title: String,
    val chapters: List<Pair<String, String>>,
    val related: List<Pair<String, String>>,
)
