/*
 * Shows today's net word counts: a total card and a bar chart by book, both fed by the screen's
 * view model. A global privacy setting can replace the whole body with a notice. The view model is
 * asked to refresh on every resume, so returning to the screen recomputes the day. The chart
 * borrows the total's loading flag, so both cards show their loading state together.
 */
package com.teldera.app.ui.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldera.app.data.WriterRepository
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.util.PrivacySettings

/** 今日统计：今日净增字数与各书净增，从编辑页打开。 */
@Composable
fun TodayStatsScreen(repository: WriterRepository, onBack: () -> Unit) {
    // The lambda builds the view model only if the owner has none yet. Later compositions reuse
    // the same instance.
    val viewModel: TodayStatsViewModel = viewModel { TodayStatsViewModel(repository) }
    val todayWords by viewModel.todayWords.collectAsStateWithLifecycle()
    val todayBookWords by viewModel.todayBookWords.collectAsStateWithLifecycle()
    // This setting is app-wide rather than part of this screen's view model, so toggling it
    // elsewhere updates this screen while it is shown.
    val hideStats by PrivacySettings.hideStats.collectAsStateWithLifecycle()

    // Picks up a new day when the screen comes back after midnight.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshToday() }

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = { Text("今日统计") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(painterResource(AppIcons.back), contentDescription = "返回") }
                },
            )
        },
    ) { innerPadding ->
        if (hideStats) {
            // When hidden, neither card is composed, and the view model's values go unused.
            Box(
                Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "统计信息已隐藏，可在「设置 → 界面隐私模式 → 隐藏统计信息」中关闭",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        } else Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            DayWordsCard(label = "今日字数净增", words = todayWords)
            Spacer(Modifier.height(12.dp))
            // Each book's chapter and related figures become one bar. The chart reuses the total's
            // loading flag because it has no flag of its own.
            NetBarChartCard(
                title = "今日各书净增",
                bars = todayBookWords.map { NetBar(it.title, it.chapterNet, it.relatedNet) },
                loading = todayWords.loading,
                emptyText = "今天还没有修改记录",
            )
        }
    }
}
