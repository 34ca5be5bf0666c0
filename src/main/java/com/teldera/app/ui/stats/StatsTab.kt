package com.teldera.app.ui.stats

/** Tabs of the stats screen. */
internal enum class StatsTab(val label: String) {
    /**
     * Declaration order fixes ordinals; reordering entries changes them.
     */
    TODAY("今日"),
    OVERVIEW("总览"),
}
