/*
 * Defines the Room row stored in the books table, keyed by a string id.
 */
package com.teldera.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Chapters reference this id and are deleted along with it.
 */
@Entity(tableName = "books")
data class BookEntity(
    @PrimaryKey val id: String,
    val title: String,
    /** 空字符串代表没有标签。 */
    val tags: String = "",
    val coverPath: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
