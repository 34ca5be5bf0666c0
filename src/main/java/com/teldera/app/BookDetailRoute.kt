package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 书籍详情。 */
@Serializable
internal data class BookDetailRoute(val bookId: String) : NavKey
