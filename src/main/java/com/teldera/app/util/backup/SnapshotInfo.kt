package com.teldera.app.util.backup

/** 轻量快照条目。 */
data class SnapshotInfo(
    val id: String,
    val createdAt: Long,
    val trigger: String,
    val bookCount: Int,
    val chapterCount: Int,
    val totalBytes: Long,
    val manifestHash: String,
    val status: String = "complete",
)
