/*
 * Shows and edits two groups of font settings, one for app interface text and one for body text,
 * all read from and written to FontPreferences. Each preference is collected as Compose state, so
 * any write made through a setter recomposes both the rows and the preview card. Tapping a row
 * either writes a value at once (the bold switches) or sets one of four local state values. Each
 * of those values opens a picker sheet, a number stepper, an info dialog or a reset confirmation,
 * and these overlays are composed after the Scaffold. An overlay stays shown only while its state
 * is non-null or true, and each dismiss path clears that state again.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.ui.theme.BODY_LINE_HEIGHT_MAX_SP
import com.teldera.app.ui.theme.BODY_LINE_HEIGHT_MIN_SP
import com.teldera.app.ui.theme.FONT_SIZE_MAX_SP
import com.teldera.app.ui.theme.FONT_SIZE_MIN_SP
import com.teldera.app.ui.theme.FontPreferences

/**
 * Sample strings for the fixed preview card, each drawn with a different MaterialTheme typography
 * style (titleLarge, labelMedium, bodyLarge) rather than with the body preferences.
 */
private const val UI_PREVIEW_CHAPTER_TITLE = "第1章"
private const val UI_PREVIEW_DETAIL_TITLE = "第一本书"
private const val UI_PREVIEW_NAV_LABEL = "统计"

/** 字体设置入口：正文 / 界面 两节，点入后再挑具体字体。 */
@Composable
fun FontSettingsScreen(onBack: () -> Unit) {
    // No initial value is passed, so each source must be a StateFlow. Collection pauses while the
    // lifecycle is below STARTED and resumes with the latest value.
    val uiFont by FontPreferences.uiFont.collectAsStateWithLifecycle()
    val bodyFont by FontPreferences.bodyFont.collectAsStateWithLifecycle()
    val uiBold by FontPreferences.uiBold.collectAsStateWithLifecycle()
    val bodyBold by FontPreferences.bodyBold.collectAsStateWithLifecycle()
    val uiFontSize by FontPreferences.uiFontSize.collectAsStateWithLifecycle()
    val bodyFontSize by FontPreferences.bodyFontSize.collectAsStateWithLifecycle()
    val bodyLineHeight by FontPreferences.bodyLineHeight.collectAsStateWithLifecycle()
    // These four values drive the overlays below: section opens the font picker, sizeField opens
    // the stepper, resetSection opens the reset confirmation, and showPreviewInfo opens the info
    // dialog. They use remember, not rememberSaveable, so an open overlay does not survive
    // activity recreation.
    var section by remember { mutableStateOf<FontSection?>(null) }
    var sizeField by remember { mutableStateOf<SizeField?>(null) }
    var resetSection by remember { mutableStateOf<FontSection?>(null) }
    var showPreviewInfo by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = { Text("字体设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(AppIcons.back),
                            contentDescription = "返回",
                        )
                    }
                },
                actions = {},
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // Fixed preview area above the scrolling settings
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // The weighted spacer pushes the info button to the end of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { showPreviewInfo = true }) {
                        Text("预览说明")
                    }
                }
                FontSettingsCard {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = UI_PREVIEW_DETAIL_TITLE,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = UI_PREVIEW_NAV_LABEL,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = UI_PREVIEW_CHAPTER_TITLE,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Only this line of the preview reads the body preferences. Size and line
                        // height are absolute sp values, so bodyFontSize 18 with bodyLineHeight 28
                        // gives 18.sp text on 28.sp lines, and line height is not a multiplier.
                        Text(
                            text = "正文示例：夜色渐深，窗外的风把书页吹得沙沙作响。她合上稿纸，忽然想起故事开头的那句话——“写作，是把自己一点点交出去。”",
                            fontSize = bodyFontSize.sp,
                            fontWeight = if (bodyBold) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = bodyFont.family,
                            lineHeight = bodyLineHeight.sp,
                        )
                    }
                }
            }
            // weight(1f) gives this column all the height left under the fixed preview, so only
            // the settings scroll. Because padding comes after verticalScroll, it sits inside the
            // scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // Reset only records which group was asked for. Nothing changes until the user
                // confirms in the dialog further down.
                FontSectionHeader(title = "界面", onReset = { resetSection = FontSection.UI })
                FontSectionHint("影响 App 界面文字，不影响正文")
                FontSettingsCard {
                    // Opens the picker for the interface font. The row shows the current font's
                    // label.
                    FontSettingRow(
                        title = "字体",
                        value = uiFont.label,
                        onClick = { section = FontSection.UI },
                    )
                    FontRowDivider()
                    // Shows the stored integer with an "sp" suffix, so 16 reads as "16sp". Tapping
                    // opens the stepper bounded by the shared font-size range.
                    FontSettingRow(
                        title = "字号",
                        value = "${uiFontSize}sp",
                        onClick = { sizeField = SizeField.UI_FONT_SIZE },
                    )
                    FontRowDivider()
                    // Toggling writes straight to FontPreferences with no confirmation step. The
                    // new value comes back through uiBold.
                    FontSettingSwitchRow(
                        title = "粗体",
                        checked = uiBold,
                        onCheckedChange = { FontPreferences.setUiBold(it) },
                    )
                }
                Spacer(Modifier.height(12.dp))
                FontSectionHeader(title = "正文", onReset = { resetSection = FontSection.BODY })
                FontSectionHint("影响章节/相关正文")
                FontSettingsCard {
                    // Same pattern as the interface card, but writes go to the body setters. The
                    // body card also has a line-height row.
                    FontSettingRow(
                        title = "字体",
                        value = bodyFont.label,
                        onClick = { section = FontSection.BODY },
                    )
                    FontRowDivider()
                    FontSettingRow(
                        title = "字号",
                        value = "${bodyFontSize}sp",
                        onClick = { sizeField = SizeField.BODY_FONT_SIZE },
                    )
                    FontRowDivider()
                    FontSettingRow(
                        title = "行高",
                        value = "${bodyLineHeight}sp",
                        onClick = { sizeField = SizeField.BODY_LINE_HEIGHT },
                    )
                    FontRowDivider()
                    FontSettingSwitchRow(
                        title = "粗体",
                        checked = bodyBold,
                        onCheckedChange = { FontPreferences.setBodyBold(it) },
                    )
                }
                Text(
                    text = "修改后会自动保存，并立即应用到界面与正文",
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = "内置字体：思源黑体、思源宋体（GB2312 子集，SIL OFL 1.1）",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    // The delegated var cannot be smart-cast, so it is copied to a local val before the null
    // check.
    val sec = section
    if (sec != null) {
        // isUi chooses the sheet title, the font shown as current and the setter that onPick
        // calls. onPick itself does not clear section.
        val isUi = sec == FontSection.UI
        FontPickerSheet(
            title = if (isUi) "选择界面字体" else "选择正文字体",
            current = if (isUi) uiFont else bodyFont,
            onDismiss = { section = null },
            onPick = { font ->
                if (isUi) {
                    FontPreferences.setUiFont(font)
                } else {
                    FontPreferences.setBodyFont(font)
                }
            },
        )
    }
    val field = sizeField
    if (field != null) {
        // The when covers every SizeField entry, so no else branch is needed. Both font sizes
        // share FONT_SIZE_MIN_SP..FONT_SIZE_MAX_SP, while line height has its own bounds.
        val (title, current, range) = when (field) {
            SizeField.UI_FONT_SIZE -> Triple("界面字号", uiFontSize, FONT_SIZE_MIN_SP..FONT_SIZE_MAX_SP)
            SizeField.BODY_FONT_SIZE -> Triple("正文字号", bodyFontSize, FONT_SIZE_MIN_SP..FONT_SIZE_MAX_SP)
            SizeField.BODY_LINE_HEIGHT -> Triple("正文行高", bodyLineHeight, BODY_LINE_HEIGHT_MIN_SP..BODY_LINE_HEIGHT_MAX_SP)
        }
        // value is the freshly collected preference, so after onValue writes, the sheet receives
        // the new number on the next recomposition. onValue routes to the same field that chose
        // the title and range.
        FontNumberStepperSheet(
            title = title,
            value = current,
            range = range,
            onDismiss = { sizeField = null },
            onValue = { value ->
                when (field) {
                    SizeField.UI_FONT_SIZE -> FontPreferences.setUiFontSize(value)
                    SizeField.BODY_FONT_SIZE -> FontPreferences.setBodyFontSize(value)
                    SizeField.BODY_LINE_HEIGHT -> FontPreferences.setBodyLineHeight(value)
                }
            },
        )
    }
    // Opened from the info button above the preview and closed by clearing the flag.
    if (showPreviewInfo) {
        FontPreviewInfoDialog(onDismiss = { showPreviewInfo = false })
    }
    // Copied to a local val for the same smart-cast reason as section.
    val reset = resetSection
    if (reset != null) {
        val isUi = reset == FontSection.UI
        // Dismissing by tapping outside or by pressing cancel only clears resetSection, and no
        // preference is touched.
        AlertDialog(
            onDismissRequest = { resetSection = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isUi) {
                            // Each reset clears only its own group, as the dialog text says. The
                            // other group's values stay as they are.
                            FontPreferences.resetUiToDefaults()
                        } else {
                            FontPreferences.resetBodyToDefaults()
                        }
                        resetSection = null
                    },
                ) {
                    Text("恢复默认")
                }
            },
            dismissButton = {
                TextButton(onClick = { resetSection = null }) {
                    Text("取消")
                }
            },
            title = {
                Text(if (isUi) "恢复界面默认设置？" else "恢复正文默认设置？")
            },
            text = {
                Text(
                    if (isUi) {
                        "界面的字体、字号、粗体会恢复默认值，正文那一组不受影响。"
                    } else {
                        "正文的字体、字号、行高、粗体会恢复默认值，界面那一组不受影响。"
                    },
                )
            },
        )
    }
}

/**
 * Used only by FontSectionHeader, which places it at the start of the header row.
 */
@Composable
private fun FontSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun FontSectionHeader(title: String, onReset: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FontSectionTitle(title)
        Spacer(Modifier.weight(1f))
        // clip comes before clickable, so the ripple is bounded by the rounded shape. padding
        // comes after clickable, so the padded area is part of the tap target.
        Text(
            text = "重置",
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onReset)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun FontSectionHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Stretches AppCard to full width. Content runs in a ColumnScope, so rows and dividers stack
 * vertically inside the card.
 */
@Composable
fun FontSettingsCard(content: @Composable ColumnScope.() -> Unit) {
    AppCard(Modifier.fillMaxWidth(), content = content)
}

@Composable
fun FontRowDivider() {
    // The 16 dp horizontal inset matches the row padding, so the divider lines up with the row
    // text.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
fun FontSettingRow(title: String, value: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the whole padded row is the tap target. Role.Button
    // tells accessibility services what the row does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title takes the free space, which keeps the value and chevron at the end of
        // the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(8.dp))
        // The chevron is decorative, so it has no content description, and the row's texts carry
        // the meaning.
        Icon(
            painter = painterResource(AppIcons.chevronRight),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}

@Composable
fun FontSettingSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable gives the whole row the Switch role and passes the negated checked value to
    // onCheckedChange. The row therefore reports the new state rather than the old one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        // The whole row handles toggling, so the switch itself takes no callback
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Which font group a picker or reset dialog is for. */
private enum class FontSection { UI, BODY }

/** Which number the stepper sheet edits. */
private enum class SizeField { UI_FONT_SIZE, BODY_FONT_SIZE, BODY_LINE_HEIGHT }
