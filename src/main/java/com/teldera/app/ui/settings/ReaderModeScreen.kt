package com.teldera.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.teldera.app.data.ReaderModePreferences
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle
import com.teldera.app.ui.common.WriterTopAppBar

private val readerModeTitle: @Composable () -> Unit = { Text("\u9605\u8bfb\u5668\u6a21\u5f0f") }

/**
 * Because the icon is described, accessibility services announce it.
 */
private val readerModeBackIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(AppIcons.back),
        contentDescription = "\u8fd4\u56de"
    )
}

/**
 * Needs a RowScope receiver to go into Row-scoped slots. The end padding keeps a 12dp gap after
 * the title.
 */
private val readerModeTopBarTitle: @Composable RowScope.() -> Unit = {
    BrandTitle(modifier = Modifier.padding(end = 12.dp))
}

/** 阅读器模式：一个开关，改动立即生效并保存。 */
@Composable
fun ReaderModeScreen(onBack: () -> Unit) {
    val enabled by ReaderModePreferences.enabled.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = readerModeTitle,
                navigationIcon = { IconButton(onClick = onBack, content = readerModeBackIcon) },
                actions = readerModeTopBarTitle,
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
                SettingSwitchRow(
                    title = "\u9605\u8bfb\u5668\u6a21\u5f0f",
                    note = null,
                    checked = enabled,
                    onCheckedChange = ReaderModePreferences::setEnabled,
                )
            }
        }
    }
}
