/*
 * Maps UI roles to drawable resource ids in one object. Some roles share a drawable: search and
 * find both use the magnifying glass. Changing one of those entries therefore separates two icons
 * that currently match.
 */
package com.teldera.app.ui.common

import com.teldera.app.R

/**
 * 全局图标映射表。
 *
 * 想换图标 → 改下面这张表即可，UI 代码不动。
 */
object AppIcons {
    // 导航与通用
    val home          = R.drawable.ic_phosphor_house
    val stats         = R.drawable.ic_phosphor_chart_bar
    val settings      = R.drawable.ic_phosphor_gear
    val add           = R.drawable.ic_phosphor_plus
    /**
     * Lightning icon, which keeps quick create visually separate from the plain add plus.
     */
    val quickCreate = R.drawable.ic_phosphor_lightning
    val more          = R.drawable.ic_phosphor_dots_three_vertical
    val close         = R.drawable.ic_phosphor_x
    val check         = R.drawable.ic_phosphor_check
    val back          = R.drawable.ic_phosphor_arrow_left             // <- 返回 / 上一级
    /**
     * Same drawable as find. Editing only one of the two makes the search icons differ.
     */
    val search        = R.drawable.ic_phosphor_magnifying_glass       // <- 搜索 / 查找
    val edit          = R.drawable.ic_phosphor_pencil_simple          // <- 编辑

    // 导出 & 箭头
    val export        = R.drawable.ic_phosphor_export                 // <- 导出
    val chevronLeft   = R.drawable.ic_phosphor_caret_left
    val chevronRight  = R.drawable.ic_phosphor_caret_right
    val chevronUp     = R.drawable.ic_phosphor_caret_up
    val chevronDown   = R.drawable.ic_phosphor_caret_down

    // 列表 & 拖动
    val list          = R.drawable.ic_phosphor_list_bullets
    /**
     * Six-dot handle, distinct from the three-dot more icon.
     */
    val dragHandle    = R.drawable.ic_phosphor_dots_six_vertical

    // 查找 / 书内搜索 / 排版 / 字体 / 配色
    val find          = R.drawable.ic_phosphor_magnifying_glass
    /**
     * Books icon, not the magnifying glass, so in-book search is set apart from general search.
     */
    val searchInBook  = R.drawable.ic_phosphor_books
    val typeset       = R.drawable.ic_phosphor_paragraph
    val font          = R.drawable.ic_phosphor_text_aa
    val palette       = R.drawable.ic_phosphor_palette

    // 输入辅助
    val inputAssist   = R.drawable.ic_phosphor_magic_wand
}
