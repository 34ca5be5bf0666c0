/*
 * Builds the privacy page as a Scaffold whose top bar, navigation icon, actions and body all come
 * from a singleton holder. Only the back action is passed in. PrivacyGroup is the reusable card
 * that draws one titled, bulleted list.
 */
package com.teldera.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.WriterTopAppBar

/** 隐私说明页：顶栏 + 摘要卡 + 分组条目。 */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // The body lambda receives the Scaffold's inner padding and decides its own layout.
    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = ComposableSingletonsPrivacyScreen.topBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsPrivacyScreen.backIcon) },
                actions = ComposableSingletonsPrivacyScreen.topBarActions,
            )
        },
        content = ComposableSingletonsPrivacyScreen.screenContent,
    )
}

/** 一组说明：标题，下面逐条列出。 */
@Composable
fun PrivacyGroup(title: String, items: List<String>) {
    // An empty items list draws only the title.
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            items.forEach { item ->
                Row(Modifier.padding(top = 8.dp)) {
                    // The bullet is its own Text, so a wrapped item lines up after the bullet
                    // rather than under it.
                    Text("•", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.bodyMedium)
                    Text(item, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
