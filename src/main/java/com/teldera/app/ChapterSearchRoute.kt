package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 章节搜索。 */
@Serializable
internal data class ChapterSearchRoute(val bookId: String) : NavKey
