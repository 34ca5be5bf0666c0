package com.teldera.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle
import com.teldera.app.ui.common.WriterTopAppBar

/**
 * As a top-level val, the lambda is created once, so every caller gets the same instance.
 */
private val ocdTitle: @Composable () -> Unit = { Text("\u5f3a\u8feb\u75c7\u53cb\u597d") }

/**
 * A contentDescription is set, so screen readers announce this icon.
 */
private val ocdBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(AppIcons.back),
        contentDescription = "\u8fd4\u56de"
    )
}

private val ocdTopBarTitle: @Composable RowScope.() -> Unit = {
    BrandTitle(modifier = Modifier.padding(end = 12.dp))
}

/** 强迫症友好：目前只有一项，清理已删除书籍残留的统计。 */
@Composable
fun OcdFriendlyScreen(onBack: () -> Unit, onDeletedBookStats: () -> Unit) {
    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = ocdTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ocdBackIcon) },
                actions = ocdTopBarTitle,
            )
        },
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            AppCard(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = onDeletedBookStats)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("已删除书籍", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "书删掉后，它的写作统计还留着；可在这里查看并清理",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Icon(
                        painter = painterResource(AppIcons.chevronRight),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }
    }
}
