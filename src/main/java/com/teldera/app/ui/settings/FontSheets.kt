package com.teldera.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.teldera.app.ui.theme.AppCorners
import com.teldera.app.ui.theme.AppFont

/**
 * U+2212 minus sign rather than an ASCII hyphen. The RowScope receiver lets it fill Row-scoped
 * slots.
 */
private val minusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }
private val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }

/** 字体选择单：每种字体用它自己的字形显示名称和说明；选中即应用并收起。 */
@Composable
fun FontPickerSheet(
    title: String,
    current: AppFont,
    onDismiss: () -> Unit,
    onPick: (AppFont) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = AppCorners.sheetTop,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(title, modifier = Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
            AppFont.entries.forEach { font ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.RadioButton) {
                            onPick(font)
                            onDismiss()
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(font.label, fontFamily = font.family, style = MaterialTheme.typography.titleMedium)
                        Text(
                            font.note,
                            fontFamily = font.family,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    RadioButton(selected = font == current, onClick = null)
                }
            }
        }
    }
}

/** 数值步进单：− / + 每次一档，限定在 [range] 内，每一步立即应用。 */
@Composable
fun FontNumberStepperSheet(
    title: String,
    value: Int,
    range: IntRange,
    onDismiss: () -> Unit,
    onValue: (Int) -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = AppCorners.sheetTop,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Row(
                modifier = Modifier.padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = { onValue((value - 1).coerceIn(range)) },
                    enabled = value > range.first,
                    content = minusLabel,
                )
                Text(
                    "${value}sp",
                    modifier = Modifier.width(72.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall,
                )
                OutlinedButton(
                    onClick = { onValue((value + 1).coerceIn(range)) },
                    enabled = value < range.last,
                    content = plusLabel,
                )
            }
            Text(
                "范围 ${range.first}–${range.last}sp",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(onClick = onDismiss, modifier = Modifier.padding(top = 8.dp)) { Text("完成") }
        }
    }
}
