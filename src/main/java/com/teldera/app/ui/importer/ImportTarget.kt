package com.teldera.app.ui.importer

/** 导入目标。 */
sealed interface ImportTarget {
    /** 导入为新作品。 */
    data object NewBook : ImportTarget

    /** 导入到已有作品。 */
    data class Existing(val bookId: String, val title: String, val kind: Int) : ImportTarget
}
