/*
 * Shows a modal dialog with a title bar, a close button and one explanatory image of the font
 * preview. The image is stretched to the dialog's width. The caller owns the open state and closes
 * the dialog through onDismiss, which both the close button and a back press or outside tap
 * invoke.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.teldera.app.R
import com.teldera.app.ui.theme.AppCorners

/** 预览说明：一张示意图，标出预览里各行分别对应界面哪一处。 */
@Composable
fun FontPreviewInfoDialog(onDismiss: () -> Unit) {
    // onDismissRequest fires on back press or a tap outside the dialog, so the caller must clear
    // its flag there too.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = AppCorners.large, color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("预览说明", style = MaterialTheme.typography.titleMedium)
                    // The weighted spacer takes the free width, which pushes the close button to
                    // the end of the title row.
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = closeIcon)
                }
                // FillWidth scales the image to the dialog's width and keeps its aspect ratio, so
                // the height follows.
                Image(
                    painter = painterResource(R.drawable.font_preview_info),
                    contentDescription = "预览说明图",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}
