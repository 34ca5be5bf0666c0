/*
 * Renders the theme settings page as two tabs that read theme, font and editor preferences as
 * lifecycle-aware state and write each pick straight back to them. ThemeSettingsScreen owns only
 * the selected tab and the list scroll position. Every other value comes from ThemePreferences,
 * EditorPersonalization and FontPreferences flows, so any setter call recomposes the page from the
 * newly emitted value. The UI tab lists each AppTheme plus a splash-animation switch. The body tab
 * adds a live preview and the paper schemes, and choosing one of these also overwrites the editor
 * line colour.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.ui.editor.EditorPersonalization
import com.teldera.app.ui.theme.AppCorners
import com.teldera.app.ui.theme.AppTheme
import com.teldera.app.ui.theme.BodyColors
import com.teldera.app.ui.theme.BodyThemeChoice
import com.teldera.app.ui.theme.FontPreferences
import com.teldera.app.ui.theme.LocalBodyColors
import com.teldera.app.ui.theme.ThemePreferences
import com.teldera.app.ui.theme.effectiveBodyChoice
import com.teldera.app.ui.theme.isBodyCustomized

/**
 * There is no save button because every click calls a preferences setter immediately. onBack is
 * only wired to the top bar's navigation button.
 */
@Composable
fun ThemeSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // With the default lifecycle-aware collection, flows stop collecting while the screen is below
    // STARTED, and the latest emission is shown again on return.
    val uiTheme by ThemePreferences.uiTheme.collectAsStateWithLifecycle()
    val bodyTheme by ThemePreferences.bodyTheme.collectAsStateWithLifecycle()
    val splashAnimation by ThemePreferences.splashAnimation.collectAsStateWithLifecycle()
    // The editor text and background colours are not drawn here. They are read only to decide
    // whether the body scheme counts as customized.
    val currentTextColor by EditorPersonalization.textColor.collectAsStateWithLifecycle()
    val currentBackgroundColor by EditorPersonalization.backgroundColor.collectAsStateWithLifecycle()

    // 按编辑器字色/底色是否被单独改过，推算实际生效的正文方案。
    val customized = isBodyCustomized(currentTextColor, currentBackgroundColor)
    // bodyChoice, not the raw bodyTheme, drives the body highlights below. If it matches neither
    // FollowUi nor any Paper option, no body row is highlighted.
    val bodyChoice = effectiveBodyChoice(bodyTheme, customized)
    // The preview paints whatever body colours the enclosing theme currently provides, not colours
    // derived from bodyChoice.
    val preview = LocalBodyColors.current

    // Tab 切换状态：saveable 保持旋转时不丢失，初值落在「界面」。
    var selectedTab by rememberSaveable { mutableStateOf(ThemeTab.UI) }

    // 切到新分区时把滚动位置归零。
    val listScrollState = rememberScrollState()
    // Keyed on selectedTab, so it runs on first composition (a no-op at offset 0) and again on
    // every tab switch. Both tabs share this one scroll state, so without the reset the new tab
    // would open at the old offset.
    LaunchedEffect(selectedTab) { listScrollState.scrollTo(0) }

    Scaffold(
        modifier = modifier,
        topBar = {
            WriterTopAppBar(
                title = { ThemeSettingsTitle() },
                navigationIcon = { IconButton(onClick = onBack) { ThemeSettingsBackIcon() } },
                actions = {},
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            // Tab 条：等宽两段，选中态由 FilterChip 自带的 selected 表达。
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // entries keep declaration order, so UI is the left chip and BODY the right.
                // weight(1f) on each chip splits the width evenly after the 8.dp gap.
                ThemeTab.entries.forEach { tab ->
                    FilterChip(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        label = { Text(text = tab.label, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // 「预览」区只在「正文」分区出现。
            if (selectedTab == ThemeTab.BODY) {
                // The preview sits outside the scrolling column, so it stays fixed while the
                // options scroll beneath it.
                PreviewTitle()
                BodySample(preview)
                Spacer(Modifier.height(12.dp))
            }
            // 列表区可滚动，底部留白保持视觉平衡。
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(listScrollState),
            ) {
                // This when is exhaustive over ThemeTab, so adding an enum entry stops compilation
                // until it gets a branch here.
                when (selectedTab) {
                    ThemeTab.UI -> {
                        // The row holds no selection state. Writing a theme updates uiTheme
                        // through its flow, and that moves the highlight.
                        ListCard {
                            AppTheme.entries.forEach { option ->
                                ThemeOptionRow(theme = option, selected = option == uiTheme, onClick = { ThemePreferences.setUiTheme(option) })
                            }
                        }
                        // The setter reference is the callback itself, so a toggle writes the
                        // preference with no local copy.
                        SplashAnimationRow(checked = splashAnimation, onCheckedChange = ThemePreferences::setSplashAnimation)
                    }
                    ThemeTab.BODY -> {
                        // 正文主题：「跟随界面」+ 每个主题自带的纸张方案。
                        ListCard {
                            // This swatch is built from the current UI theme's editor colours, so
                            // it changes whenever uiTheme changes. Its click also writes that
                            // theme's paper line colour, replacing any earlier line colour.
                            BodyOptionRow(
                                label = "跟随界面主题",
                                note = "界面换成什么，正文就跟着变",
                                colors = BodyColors(uiTheme.colors.editorBackground, uiTheme.colors.editorText, uiTheme.paper.line),
                                selected = bodyChoice == BodyThemeChoice.FollowUi,
                                onClick = {
                                    ThemePreferences.setBodyTheme(BodyThemeChoice.FollowUi)
                                    EditorPersonalization.setLineColor(uiTheme.paper.line.toArgb())
                                },
                            )
                            AppTheme.entries.forEach { option ->
                                val colors = BodyColors(option.paper.background, option.paper.text, option.paper.line)
                                // The is check smart-casts bodyChoice so theme can be read. For
                                // example, a stored Paper for the second AppTheme highlights only
                                // the second paper row.
                                val selected = bodyChoice is BodyThemeChoice.Paper && bodyChoice.theme == option
                                BodyOptionRow(
                                    label = option.label,
                                    note = option.paper.note,
                                    colors = colors,
                                    selected = selected,
                                    onClick = {
                                        ThemePreferences.setBodyTheme(BodyThemeChoice.Paper(option))
                                        // 方案自带纸感线色，直接覆盖旧值。
                                        EditorPersonalization.setLineColor(option.paper.line.toArgb())
                                    },
                                )
                            }
                        }
                        Hint("正文只管纸张、文字和行间线三个颜色，正文页的其它部分跟随「界面」。")
                    }
                }
                // The footer sits inside the scrolling column, so it appears after the last option
                // of either tab.
                Text(
                    text = "修改后自动保存，并立即生效",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

// ──────────── 分区骨架：Tab + 标题 ────────────

@Composable
private fun PreviewTitle() {
    // labelLarge + primary + 左缩进。
    Text(
        text = "预览",
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Puts option rows in one full-width card, stacked in a Column with 6.dp inner padding and 2.dp
 * between rows.
 */
@Composable
private fun ListCard(content: @Composable () -> Unit) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            content()
        }
    }
}

/**
 * Used for explanatory text under a card. It has small muted type and 4.dp side padding so it
 * lines up with the card content.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

// ──────────── 开屏动画开关（界面分区用）────────────

@Composable
private fun SplashAnimationRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggle target, with Role.Switch for accessibility. The Switch gets a
    // null callback, so it only shows state and a tap anywhere toggles exactly once.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take the leftover width, which keeps the switch pinned to
            // the end even with a long description.
            Column(Modifier.weight(1f)) {
                Text("开屏动画", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "启动 App 时显示开屏动画，关闭后直接进入书架",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(12.dp))
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}

// ──────────── 正文实时预览 ────────────

@Composable
private fun BodySample(colors: BodyColors) {
    // 预览跟随当前的正文字体定制
    val bodyFont by FontPreferences.bodyFont.collectAsStateWithLifecycle()
    // The sample reads the font preferences itself, so it restyles as soon as font settings
    // change, independent of the colour choice.
    val bodyBold by FontPreferences.bodyBold.collectAsStateWithLifecycle()
    val bodySize by FontPreferences.bodyFontSize.collectAsStateWithLifecycle()
    val bodyLineHeight by FontPreferences.bodyLineHeight.collectAsStateWithLifecycle()

    val bodyWeight = if (bodyBold) FontWeight.Bold else FontWeight.Normal

    // Size and line height are used as sp. For example, 18 and 30 give 18.sp glyphs on 30.sp
    // lines, all in the passed text colour.
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = colors.text,
        fontSize = bodySize.sp,
        fontWeight = bodyWeight,
        fontFamily = bodyFont.family,
        lineHeight = bodyLineHeight.sp,
    )
    // clip comes before background so the fill follows the rounded corners. The border uses the
    // same shape so the outline matches.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppCorners.medium)
            .background(colors.background)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, AppCorners.medium)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Column {
            PreviewParagraph("夜色落下来的时候，旧城的钟正好敲了七下。", style, colors.line, Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            PreviewParagraph("她把窗推开一条缝。", style, colors.line, Modifier.fillMaxWidth())
        }
    }
}

// ──────────── 行选项 ────────────

@Composable
private fun ThemeOptionRow(theme: AppTheme, selected: Boolean, onClick: () -> Unit) {
    // Selection shows as the secondaryContainer fill plus the RadioButton. The RadioButton has a
    // null click, so the row's clickable, with Role.RadioButton, is the single touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppCorners.medium)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ThemeSwatch(theme)
        Column(Modifier.weight(1f)) {
            Text(theme.label, style = MaterialTheme.typography.titleSmall)
            Text(text = theme.note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        RadioButton(selected = selected, onClick = null)
    }
}

/**
 * It uses the same layout as ThemeOptionRow but takes plain label, note and colours. This lets it
 * also draw options not tied to one AppTheme, such as the follow-UI row.
 */
@Composable
internal fun BodyOptionRow(label: String, note: String, colors: BodyColors, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppCorners.medium)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PaperSwatch(colors)
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(text = note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        RadioButton(selected = selected, onClick = null)
    }
}

// ──────────── 小色票 ────────────

@Composable
private fun ThemeSwatch(theme: AppTheme) {
    // The swatch is a small window mock-up. The 36.dp box minus 5.dp padding on each side leaves
    // 26.dp. The 22.dp surface panel sits at the top and the 3.dp primary bar at the bottom,
    // leaving a 1.dp gap between them.
    val colors = theme.colors
    Box(
        modifier = Modifier
            .size(48.dp, 36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.background)
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(8.dp))
            .padding(5.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(colors.surface)
                .border(1.dp, colors.outlineVariant, RoundedCornerShape(3.dp)),
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(3.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .background(colors.primary),
        )
    }
}

/**
 * It draws two text strokes at 85% alpha around one full-width rule in the line colour. Their
 * 2+4+1+4+2 = 13.dp height fits inside the 22.dp left after the 7.dp vertical padding.
 */
@Composable
internal fun PaperSwatch(colors: BodyColors) {
    Box(
        modifier = Modifier
            .size(48.dp, 36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.background)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp)),
    ) {
        Column(Modifier.padding(horizontal = 6.dp, vertical = 7.dp)) {
            Box(Modifier.width(22.dp).height(2.dp).background(colors.text.copy(alpha = 0.85f)))
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
            Spacer(Modifier.height(4.dp))
            Box(Modifier.width(16.dp).height(2.dp).background(colors.text.copy(alpha = 0.85f)))
        }
    }
}

/** The two sections of the theme screen, in tab order. */
private enum class ThemeTab(val label: String) {
    /**
     * Declaration order sets the chip order, and UI is the rememberSaveable default. An enum value
     * can be saved, so the chosen tab survives activity recreation.
     */
    UI("界面"),
    BODY("正文"),
}

@Composable
private fun ThemeSettingsTitle() {
    // The title content comes from ThemeSettingsScreenSingletons. This wrapper only fills the top
    // bar's composable slot.
    ThemeSettingsScreenSingletons.titleText()
}

@Composable
private fun ThemeSettingsBackIcon() {
    // The icon content comes from the same holder. The surrounding IconButton supplies the click
    // that calls onBack.
    ThemeSettingsScreenSingletons.backIcon()
}
