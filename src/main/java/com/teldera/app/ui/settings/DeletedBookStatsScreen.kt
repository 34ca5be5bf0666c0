/*
 * Shows the leftover writing stats of deleted books as a checkable list and clears the chosen ones
 * after a confirmation dialog. The list and the selection both come from the screen's view model
 * as lifecycle-aware state, so every tick or clear arrives back here as new values, and the screen
 * redraws from them. The header row derives select-all from the whole current list. The card
 * composable below only draws a row and reports taps. It holds no state of its own.
 */
package com.teldera.app.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.DeletedBookRow
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.WriterTopAppBar
import java.time.Instant
import java.time.ZoneId

/** 已删除书籍的残留统计：勾选若干（或全选）后确认清理。 */
@Composable
fun DeletedBookStatsScreen(repository: WriterRepository, onBack: () -> Unit) {
    // The factory lambda runs only when no instance of this view model type exists yet for the
    // current owner. Later compositions get the same instance back.
    val viewModel: OcdFriendlyViewModel = viewModel { OcdFriendlyViewModel(repository) }
    // Collection pauses while the lifecycle is below STARTED. It resumes from the flow's latest
    // value.
    val books by viewModel.deletedBooks.collectAsStateWithLifecycle()
    val selected by viewModel.selected.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This flag is held in composition, outside the view model. It only decides whether the
    // confirmation dialog at the end of this function is shown.
    var confirm by remember { mutableStateOf(false) }
    // The ViewModel may outlive the screen, so a selection is not carried into the next visit.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so this runs once, when the screen leaves composition, and
        // not on recomposition.
        onDispose { viewModel.clearSelection() }
    }

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = deletedBookStatsTitleText,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = brandTitleAction,
            )
        },
    ) { innerPadding ->
        if (books.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                Text(
                    "没有已删除书籍的统计数据",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else Column(Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp)) {
            // This is rebuilt from the current list on each composition, so select-all always
            // compares against the books shown right now.
            val allIds = books.map { it.bookId }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole row, text included, is one checkbox-role tap target. For example, with
                // books 1, 2 and 3 and a selection of {1, 3}, the box is unchecked and the label
                // counts 2.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .toggleable(
                            value = selected.containsAll(allIds),
                            role = Role.Checkbox,
                            onValueChange = { viewModel.toggleSelectAll(allIds) },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null callback makes the box display-only, so the click is handled once, by
                    // the toggleable row around it.
                    Checkbox(checked = selected.containsAll(allIds), onCheckedChange = null)
                    Text("全选（已选 ${selected.size}）", modifier = Modifier.padding(start = 8.dp))
                }
                // With nothing selected there is nothing to confirm.
                Button(onClick = { if (selected.isNotEmpty()) confirm = true }) { Text("清理所选") }
            }
            // The weight makes the list take the height left under the header row, so it scrolls
            // inside the Column.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying on bookId keeps each card's identity when rows above it disappear. Ids
                // must be unique, because LazyColumn rejects duplicate keys.
                items(books, key = { it.bookId }) { book ->
                    DeletedBookCard(book, book.bookId in selected) { viewModel.toggle(book.bookId) }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold, whenever the flag is set.
    if (confirm) {
        // The dialog text reads the selection count live. The confirm action closes the dialog
        // first, then hands clearing to the view model, which reports a count back for the toast.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = clearStatsTitle,
            text = { Text("将清理选中的 ${selected.size} 本书的写作统计，清理后无法恢复。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        viewModel.clearSelected { count ->
                            Toast.makeText(context, "已清理 $count 本书的统计数据", Toast.LENGTH_SHORT).show()
                        }
                    },
                    content = clearButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirm = false }, content = cancelButtonText) },
        )
    }
}

/**
 * Draws one deleted book as a card whose whole row toggles its check state through onToggle. It
 * shows the title, an optional deletion date, and the date range with the net word count.
 */
@Composable
private fun DeletedBookCard(book: DeletedBookRow, checked: Boolean, onToggle: () -> Unit) {
    AppCard(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = null)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(book.title, style = MaterialTheme.typography.titleMedium)
                // Epoch milliseconds become a local calendar date in the device's zone, printed as
                // yyyy-MM-dd. For example, 0 shows as 1970-01-01 in UTC+8. A null time leaves the
                // deletion line out.
                val deletedAt = book.deletedAt?.let {
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()
                }
                if (deletedAt != null) {
                    Text(
                        "删除于 $deletedAt",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The first and last dates are printed as the row holds them. The net count is
                // printed without extra formatting.
                Text(
                    "${book.firstDate} – ${book.lastDate} · 净增 ${book.netWords} 字",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
