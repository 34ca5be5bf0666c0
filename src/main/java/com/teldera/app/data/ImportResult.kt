package com.teldera.app.data

/** Result of an import: the created book ids, their titles and the number of copied files. */
data class ImportResult(
    val bookIds: List<String>,
    val titles: List<String>,
    val copiedCount: Int = 0,
)
