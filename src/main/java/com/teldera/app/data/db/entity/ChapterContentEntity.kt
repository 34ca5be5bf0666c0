/*
 * Stores a chapter's body text apart from its metadata, one row per chapter id.
 */
package com.teldera.app.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName = "chapter_contents",
    foreignKeys = [ForeignKey(
        entity = ChapterEntity::class,
        parentColumns = ["id"],
        childColumns = ["chapterId"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Deleting the chapter row cascades to delete this one.
 */
data class ChapterContentEntity(
    @PrimaryKey val chapterId: String,
    val content: String
)
