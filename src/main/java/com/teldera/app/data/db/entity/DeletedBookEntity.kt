package com.teldera.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 已删除书籍的墓碑：记录被删书的 id、标题与删除时间，
 * 字数统计按 [bookId] 查出已删书的书名。
 */
@Entity(tableName = "deleted_books")
data class DeletedBookEntity(
    @PrimaryKey val bookId: String,
    val title: String,
    val deletedAt: Long
)
