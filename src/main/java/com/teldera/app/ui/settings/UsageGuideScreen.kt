/*
 * Builds the usage-guide page, a Scaffold whose parts come from UsageGuideScreenParts, and the
 * helpers those parts use for guide content. Each UsageGuideSection is a card with a title,
 * caller-supplied content, and an optional image. Tapping the image opens it in a full-screen
 * dialog, tracked by state local to that one section, so sections open and close their images
 * independently. GuideText and GuideIconRow give body lines the same 6dp top spacing and
 * bodyMedium style.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.ui.settings.ComposableSingletons.UsageGuideScreenParts

/** 使用说明页：分节文字，带示意图的节点图可放大查看。 */
@Composable
fun UsageGuideScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = UsageGuideScreenParts.usageGuideTitle,
                navigationIcon = { IconButton(onClick = onBack, content = UsageGuideScreenParts.backIcon) },
                actions = UsageGuideScreenParts.topAppBarTitle,
            )
        },
        content = UsageGuideScreenParts.guideContent,
    )
}

/**
 * Draws one paragraph of guide body text, spaced 6dp from what is above it.
 */
@Composable
fun GuideText(text: String) {
    Text(text, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * The icon is decorative, with a null description. The text beside it carries the meaning.
 */
@Composable
fun GuideIconRow(iconRes: Int, text: String) {
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(20.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 一节说明：标题、内容，有 [imageRes] 时附示意图，点图全屏查看。 */
@Composable
fun UsageGuideSection(title: String, content: @Composable ColumnScope.() -> Unit, imageRes: Int? = null) {
    // Each section call has its own flag, so opening one image leaves the others closed.
    var showImage by remember { mutableStateOf(false) }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
            // Without an image resource there is nothing to tap, and the dialog below can never
            // open.
            if (imageRes != null) {
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = title,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clickable { showImage = true },
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
    // imageRes is checked again because the dialog's painter needs a non-null resource.
    if (imageRes != null && showImage) {
        // Turning off the platform default width lets the dialog span the whole screen instead of
        // a centred card.
        Dialog(
            onDismissRequest = { showImage = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize()) {
                // Fit shows the entire image inside the screen, letterboxed when the aspect ratios
                // differ.
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                // The button is placed after the image in the Box, so it is drawn on top of it in
                // the corner.
                IconButton(
                    onClick = { showImage = false },
                    modifier = Modifier.align(Alignment.TopEnd),
                    content = UsageGuideScreenParts.closeIcon,
                )
            }
        }
    }
}
