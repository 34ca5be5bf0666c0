package com.teldera.app.data.db.entity

import androidx.room.Entity

/**
 * 写作每日统计。
 */
@Entity(tableName = "writing_daily_stats", primaryKeys = ["date", "bookId", "kind"])
data class WritingDailyStatsEntity(
    /** 日期 */
    val date: String,
    /** 所属书籍 ID */
    val bookId: String,
    /** 统计类型 */
    val kind: Int,
    /** 写入字数 */
    val wordsAdded: Long,
    /** 删除字数 */
    val wordsDeleted: Long,
)
