package com.teldera.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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

private val settingsTitle: @Composable () -> Unit = { BrandTitle() }

/**
 * Reads settingsTitle only when the bar composes, so declaration order here does not matter.
 */
private val settingsTopBar: @Composable () -> Unit = { WriterTopAppBar(settingsTitle) }

/** 设置页：每个入口一行，分组放在卡片里。 */
@Composable
fun SettingsScreen(
    onBackup: () -> Unit,
    onFontSettings: () -> Unit,
    onThemeSettings: () -> Unit,
    onReaderMode: () -> Unit,
    onPrivacy: () -> Unit,
    onPrivacyMode: () -> Unit,
    onUsageGuide: () -> Unit,
    onOcdFriendly: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(modifier = modifier, topBar = settingsTopBar) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsGroup("数据与安全") {
                SettingsRow("备份与恢复", onBackup)
                SettingsRow("隐私说明", onPrivacy)
                SettingsRow("界面隐私模式", onPrivacyMode)
            }
            SettingsGroup("外观与阅读") {
                SettingsRow("字体字号", onFontSettings)
                SettingsRow("外观主题", onThemeSettings)
                SettingsRow("阅读器模式", onReaderMode)
            }
            SettingsGroup("其他") {
                SettingsRow("使用说明", onUsageGuide)
                SettingsRow("强迫症友好", onOcdFriendly)
            }
        }
    }
}

@Composable
private fun SettingsGroup(title: String, content: @Composable () -> Unit) {
    Column {
        Text(
            text = title,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        AppCard(Modifier.fillMaxWidth()) { content() }
    }
}

@Composable
private fun SettingsRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Icon(
            painter = painterResource(AppIcons.chevronRight),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.outline,
        )
    }
}
