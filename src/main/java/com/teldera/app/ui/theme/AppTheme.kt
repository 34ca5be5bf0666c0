/*
 * Defines the UI themes the user can choose from. Each entry bundles a shown label and note, a
 * WriterColorTokens palette for the interface, and a PaperStyle that gives literal background,
 * text and ruled-line colours for the writing page. The paper colours are set per entry and do not
 * depend on the palette, so one entry can colour the interface and, when chosen for body text in
 * BodyTheme, the page as well. Body theme choices are stored by enum name, so renaming an entry
 * makes earlier saved choices resolve to null. isDark is read from the palette, never from the
 * paper colours.
 */
package com.teldera.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * UI 主题：每一档带展示名称、说明、一套界面配色 [WriterColorTokens]，
 * 以及对应的正文纸面样式 [PaperStyle]（底色 / 文字色 / 纸线色）。
 */
enum class AppTheme(
    val label: String,
    val note: String,
    val colors: WriterColorTokens,
    val paper: PaperStyle,
) {
    // ---- 基础主题 ----
    PURE_WHITE(
        label = "纯白极简",
        note = "干净、安静，像一张整理好的白纸",
        colors = pureWhiteColors,
        paper = PaperStyle(
            note = "干净、安静，像一张整理好的白纸",
            background = Color(0xFFFFFFFF),
            text = Color(0xFF111111),
            line = Color(0xFFE0E0E0),
        ),
    ),
    /**
     * The note is repeated word for word inside PaperStyle, so changing a description means
     * editing both strings.
     */
    WARM_PAPER(
        label = "暖纸",
        note = "米黄纸 + 暖褐字，久看不累",
        colors = warmPaperColors,
        paper = PaperStyle(
            note = "米黄纸 + 暖褐字，久看不累",
            background = Color(0xFFF6F0E1),
            text = Color(0xFF3A2F22),
            line = Color(0xFFDCCFB6),
        ),
    ),
    /**
     * Each entry points at its own palette value, so a new entry needs a matching
     * WriterColorTokens defined alongside the others.
     */
    INK_TEAL(
        label = "墨青",
        note = "极浅青纸 + 深青字，冷静素净",
        colors = inkTealColors,
        paper = PaperStyle(
            note = "极浅青纸 + 深青字，冷静素净",
            background = Color(0xFFEEF3F2),
            text = Color(0xFF182B29),
            line = Color(0xFFCBDAD6),
        ),
    ),
    // ---- 传统色系 ----
    DAI_INDIGO(
        label = "黛蓝",
        note = "极浅蓝纸 + 黛蓝字，像刚写下的蓝黑墨水",
        colors = daiIndigoColors,
        paper = PaperStyle(
            note = "极浅蓝纸 + 黛蓝字，像刚写下的蓝黑墨水",
            background = Color(0xFFE9EEF7),
            text = Color(0xFF1B2B44),
            line = Color(0xFFC8D3E6),
        ),
    ),
    PINE_GREEN(
        label = "松绿",
        note = "浅豆绿底 + 松针墨字，护眼",
        colors = pineGreenColors,
        paper = PaperStyle(
            note = "浅豆绿底 + 松针墨字，护眼",
            background = Color(0xFFE8F0E5),
            text = Color(0xFF23301F),
            line = Color(0xFFC9D8C4),
        ),
    ),
    /**
     * This is the light counterpart of ZHU_SHA_DEEP, and the two use separate palettes, so the
     * interface colours of each variant are set independently.
     */
    ZHU_SHA(
        label = "朱砂",
        note = "暖白纸 + 朱砂色，热烈克制",
        colors = zhuShaColors,
        paper = PaperStyle(
            note = "暖白纸 + 朱砂色，热烈克制",
            background = Color(0xFFFFFBF7),
            text = Color(0xFF2A1B18),
            line = Color(0xFFE9DAD3),
        ),
    ),
    /**
     * Its note describes a dark page with light text, but isDark for this entry still comes from
     * zhuShaDeepColors and not from these paper colours.
     */
    ZHU_SHA_DEEP(
        label = "朱砂·浓",
        note = "整页朱漆色，米白字，热烈厚重",
        colors = zhuShaDeepColors,
        paper = PaperStyle(
            note = "整页朱漆色，米白字，热烈厚重",
            background = Color(0xFF57140D),
            text = Color(0xFFFFF2E8),
            line = Color(0xFF8A3A2A),
        ),
    ),
    /**
     * This is the light counterpart of SHI_LV_DEEP, and like the ZHU_SHA pair it is paired only by
     * name, not by any shared value.
     */
    SHI_LV(
        label = "石绿",
        note = "浅绿纸 + 石绿色，安静有生气",
        colors = shiLvColors,
        paper = PaperStyle(
            note = "浅绿纸 + 石绿色，安静有生气",
            background = Color(0xFFF7FCF9),
            text = Color(0xFF12281F),
            line = Color(0xFFD8EAE0),
        ),
    ),
    /**
     * Its note describes a dark page, but whether the interface counts as dark is still decided by
     * shiLvDeepColors.
     */
    SHI_LV_DEEP(
        label = "石绿·浓",
        note = "整页孔雀石绿，浅青白字，沉静浓郁",
        colors = shiLvDeepColors,
        paper = PaperStyle(
            note = "整页孔雀石绿，浅青白字，沉静浓郁",
            background = Color(0xFF0A2E24),
            text = Color(0xFFE9F7EF),
            line = Color(0xFF2C5E4B),
        ),
    ),
    /**
     * The semicolon after this entry ends the entry list, so new themes must be added before it.
     */
    NIGHT_INK(
        label = "夜墨",
        note = "深灰纸 + 暖白字，夜里不刺眼",
        colors = nightInkColors,
        paper = PaperStyle(
            note = "深灰纸 + 暖白字，夜里不刺眼",
            background = Color(0xFF171716),
            text = Color(0xFFE9E4D9),
            line = Color(0xFF3E3B35),
        ),
    );

    /** 深浅判定委托给界面配色 [colors]。*/
    val isDark: Boolean get() = colors.isDark
}
