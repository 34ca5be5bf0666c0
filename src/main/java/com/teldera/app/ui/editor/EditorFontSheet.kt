/*
 * Shows a modal bottom sheet for editing body text font settings. It reads the current values from
 * flows on FontPreferences and writes changes back through its setters. Two local state values
 * decide which second sheet opens on top: a flag for the font picker, and a nullable field
 * selector for the number stepper. The rows in the card only set that state, the second sheets do
 * the writing, and dismissing a second sheet resets the state so it hides again.
 */
package com.teldera.app.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.teldera.app.ui.settings.FontNumberStepperSheet
import com.teldera.app.ui.settings.FontPickerSheet
import com.teldera.app.ui.settings.FontRowDivider
import com.teldera.app.ui.settings.FontSettingRow
import com.teldera.app.ui.settings.FontSettingSwitchRow
import com.teldera.app.ui.settings.FontSettingsCard
import com.teldera.app.ui.theme.AppCorners
import com.teldera.app.ui.theme.BODY_LINE_HEIGHT_MAX_SP
import com.teldera.app.ui.theme.BODY_LINE_HEIGHT_MIN_SP
import com.teldera.app.ui.theme.FONT_SIZE_MAX_SP
import com.teldera.app.ui.theme.FONT_SIZE_MIN_SP
import com.teldera.app.ui.theme.FontPreferences

@Composable
fun EditorFontSheet(onDismiss: () -> Unit) {
    // These are collected with lifecycle awareness, so the rows and the stepper's starting value
    // update whenever a setter changes the stored preference.
    val bodyFont by FontPreferences.bodyFont.collectAsStateWithLifecycle()
    val bodyBold by FontPreferences.bodyBold.collectAsStateWithLifecycle()
    val bodyFontSize by FontPreferences.bodyFontSize.collectAsStateWithLifecycle()
    val bodyLineHeight by FontPreferences.bodyLineHeight.collectAsStateWithLifecycle()

    var showFontPicker by remember { mutableStateOf(false) }
    // Null means no stepper is shown; a non-null value picks which of the two numeric settings the
    // shared stepper edits, so only one stepper can be open at a time.
    var sizeField by remember { mutableStateOf<BodySizeField?>(null) }

    // Skipping the partially expanded state makes the sheet open fully in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppCorners.sheetTop,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            FontSettingsCard {
                FontSettingRow("字体", bodyFont.label, onClick = { showFontPicker = true })
                FontRowDivider()
                FontSettingRow("字号", "${bodyFontSize}sp", onClick = { sizeField = BodySizeField.FONT_SIZE })
                FontRowDivider()
                FontSettingRow("行高", "${bodyLineHeight}sp", onClick = { sizeField = BodySizeField.LINE_HEIGHT })
                FontRowDivider()
                // Unlike the other three rows, the switch writes straight to preferences without
                // opening a second sheet.
                FontSettingSwitchRow("粗体", bodyBold, onCheckedChange = { FontPreferences.setBodyBold(it) })
            }
        }
    }

    // This sheet is composed after the main sheet and stays until its onDismiss clears the flag.
    if (showFontPicker) {
        FontPickerSheet(
            title = "选择正文字体",
            current = bodyFont,
            onDismiss = { showFontPicker = false },
            onPick = { FontPreferences.setBodyFont(it) },
        )
    }

    sizeField?.let { field ->
        val isLineHeight = field == BodySizeField.LINE_HEIGHT
        val currentValue = if (isLineHeight) bodyLineHeight else bodyFontSize
        // For example, tapping the line height row starts the stepper at bodyLineHeight and passes
        // the line height min and max bounds instead of the font size ones.
        val range = if (isLineHeight) BODY_LINE_HEIGHT_MIN_SP..BODY_LINE_HEIGHT_MAX_SP else FONT_SIZE_MIN_SP..FONT_SIZE_MAX_SP
        val title = if (isLineHeight) "正文行高" else "正文字号"
        // onValue captures isLineHeight, so each new value goes to the setter that matches the row
        // that opened the sheet.
        FontNumberStepperSheet(
            title = title,
            value = currentValue,
            range = range,
            onDismiss = { sizeField = null },
            onValue = { value ->
                if (isLineHeight) FontPreferences.setBodyLineHeight(value)
                else FontPreferences.setBodyFontSize(value)
            },
        )
    }
}
