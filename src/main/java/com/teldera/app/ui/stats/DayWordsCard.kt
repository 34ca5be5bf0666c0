/*
 * Draws one card for a day's word counts: a title, then either a loading notice or a large total
 * with chapter and related figures beneath it. All three numbers pass through
 * formatSignedDailyWords. The words value is expected to carry its own loading flag, so callers
 * can show the card before the counts arrive.
 */
package com.teldera.app.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldera.app.ui.common.AppCard

/** 一天的字数净增：总数，下面分章节 / 相关；加载中显示提示。 */
@Composable
fun DayWordsCard(label: String, words: TodayWords) {
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            // While loading, none of the numbers are read, so their values do not matter in that
            // state.
            if (words.loading) {
                Text(
                    "正在统计…",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The total gets the large headline style. The two parts below use smaller, muted
                // text.
                Text(
                    "${formatSignedDailyWords(words.total)} 字",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The chapter and related figures share one row, 16dp apart.
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        "章节 ${formatSignedDailyWords(words.chapter)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "相关 ${formatSignedDailyWords(words.related)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
