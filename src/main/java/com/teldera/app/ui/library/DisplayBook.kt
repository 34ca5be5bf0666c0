/*
 * Holds a book's display values as preformatted strings, with a cover path that may be null.
 */
package com.teldera.app.ui.library

internal data class DisplayBook(
    val title: String,
    val chapterStats: String,
    val wordStats: String,
    val tags: String,
    val coverPath: String?
)
