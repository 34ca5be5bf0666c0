package com.teldera.app.ui.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.teldera.app.ui.theme.AppTheme

/** 正文默认文字色。 */
val DefaultEditorTextColor: Color = Color(0xFF111111)

/** 默认底色（纯白）。 */
val DefaultEditorBackgroundColor: Color = Color(0xFFFFFFFF)

/** 主题注册表之外补充的文字色。 */
private val ExtraTextColors = listOf(
    EditorColorOption("深灰", Color(0xFF5C5C5C)),
    EditorColorOption("赭石", Color(0xFF7A4A2B)),
    EditorColorOption("藏蓝", Color(0xFF1F3A5F)),
    EditorColorOption("墨绿", Color(0xFF2E4D3A)),
    EditorColorOption("纯白", Color(0xFFFFFFFF)),
)

/** 补充底色：浅灰 / 米白 / 深灰 / 纯黑。 */
private val ExtraBackgroundColors = listOf(
    EditorColorOption("浅灰", Color(0xFFF0F0F0)),
    EditorColorOption("米白", Color(0xFFFAF6EC)),
    EditorColorOption("深灰", Color(0xFF2B2B2B)),
    EditorColorOption("纯黑", Color(0xFF101010)),
)

/** 补充行线色：中灰 / 深灰 / 夜灰 / 暖白。 */
private val ExtraLineColors = listOf(
    EditorColorOption("中灰", Color(0xFFC4C4C4)),
    EditorColorOption("深灰", Color(0xFF9A9A9A)),
    EditorColorOption("夜灰", Color(0xFF4A4A4A)),
    EditorColorOption("暖白", Color(0xFFE9E4D9)),
)

/** 正文文字色可选：各主题正文色 + 补充色（按 ARGB 去重，保留先出现的）。 */
val EditorTextColorOptions: List<EditorColorOption> =
    (AppTheme.entries.map { EditorColorOption(it.label, it.paper.text) } + ExtraTextColors).distinctBy { it.color.toArgb() }

/** 底色可选：各主题底色 + 补充底色（按 ARGB 去重）。 */
val EditorBackgroundColorOptions: List<EditorColorOption> =
    (AppTheme.entries.map { EditorColorOption(it.label, it.paper.background) } + ExtraBackgroundColors).distinctBy { it.color.toArgb() }

/** 行线颜色可选：各主题行线色 + 补充行线色（按 ARGB 去重）。 */
val EditorLineColorOptions: List<EditorColorOption> =
    (AppTheme.entries.map { EditorColorOption(it.label, it.paper.line) } + ExtraLineColors).distinctBy { it.color.toArgb() }

/** 主题数量。 */
val EditorThemeColorCount = AppTheme.entries.size

/** 行线默认色 = [AppTheme.PURE_WHITE] 的行线色。 */
val DefaultEditorLineColor: Color = AppTheme.PURE_WHITE.paper.line
