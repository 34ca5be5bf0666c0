package com.teldera.app.data.db

import androidx.room.Embedded
import com.teldera.app.data.db.entity.BookEntity

/** 作品列表行：作品本体 + 章节数 + 总字数 + 相关字数。 */
data class BookWithStats(
    @Embedded val book: BookEntity,
    val chapterCount: Int,
    val totalWords: Long,
    val relatedWords: Long,
)
