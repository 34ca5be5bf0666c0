/*
 * Describes a chapter or related-content entry that belongs to a book; its body is stored in
 * ChapterContentEntity under the same id, and kind tells the two entry types apart.
 */
package com.teldera.app.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The bookId index supports lookups by book, and deleting a book cascades to its entries.
 */
@Entity(
    tableName = "chapters",
    foreignKeys = [ForeignKey(
        entity = BookEntity::class,
        parentColumns = ["id"],
        childColumns = ["bookId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("bookId")]
)
data class ChapterEntity(
    @PrimaryKey val id: String,
    val bookId: String,
    val title: String,
    val sortOrder: Int,
    val wordCount: Long,
    /** 置顶标记，默认未置顶。 */
    val pinned: Boolean = false,
    /**
     * 条目类型：[KIND_CHAPTER]（默认）表示普通章节；
     * [KIND_RELATED] 表示辅助内容。
     */
    val kind: Int = KIND_CHAPTER,
    /**
     * 对正文（[ChapterContentEntity.content]）算出的指纹，默认为空字符串。
     */
    val contentHash: String = "",
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * The writing stats queries split their totals on these same kind values, 0 and 1.
     */
    companion object {
        /** 普通章节。 */
        const val KIND_CHAPTER = 0

        /** 辅助内容。 */
        const val KIND_RELATED = 1
    }
}
