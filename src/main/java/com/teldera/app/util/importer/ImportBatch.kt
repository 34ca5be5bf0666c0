package com.teldera.app.util.importer

/** 一次解析得到的书稿。 */
data class ImportBatch(
    val books: List<ImportBookDraft>,
    val warnings: List<String> = emptyList(),
)
