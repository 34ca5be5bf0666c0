/*
 * Navigation key that carries a book identifier and, optionally, a chapter identifier.
 */
package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class EditorRoute(
    val bookId: String,
    val chapterId: String? = null
) : NavKey
