package com.teldera.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** 章节排序。 */
@Serializable
internal data class ChapterSortRoute(
    val bookId: String,
    /** 排序类别，默认为 0。 */
    val kind: Int = 0,
) : NavKey
