/*
 * Searches one book by a typed query and lists the matching chapters and related entries. The view
 * model is stored under a per-book key and holds the search state; the screen reads that state and
 * forwards typing and search requests. A search starts only from the button or the keyboard's
 * search action. The results, progress bar and no-match message all follow the same state.
 */
package com.teldera.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.ui.search.ComposableSingletonsChapterSearchScreen as Singletons

/** 全书搜索：按标题与正文查找本书的章节和相关条目。 */
@Composable
fun ChapterSearchScreen(
    repository: WriterRepository,
    bookId: String,
    onBack: () -> Unit,
    onChapterClick: (String) -> Unit,
    viewModel: ChapterSearchViewModel = viewModel(key = "search-$bookId") {
        // The search-$bookId key gives each book its own view model; without it, the store could
        // return an instance built for a different bookId. The factory runs only on first
        // creation.
        ChapterSearchViewModel(repository, bookId)
    },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = Singletons.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = Singletons.backIcon) },
            )
        },
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Typing only forwards the new text to onQueryChange; this screen requests a
                // search only from the keyboard action or the button.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = viewModel::onQueryChange,
                    modifier = Modifier.weight(1f),
                    placeholder = Singletons.queryPlaceholderText,
                    leadingIcon = Singletons.searchIcon,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.search() }),
                )
                Button(onClick = viewModel::search, content = Singletons.searchButtonText)
            }
            // A progress bar appears above the list while a search runs.
            if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The no-match line needs a finished search with zero results, so it stays hidden
            // before the first search. It shows the trimmed query, so "  fog " is quoted as "fog".
            if (state.hasSearched && !state.searching && state.results.isEmpty()) {
                Text(
                    "没有找到「${state.query.trim()}」",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // weight(1f) gives the list the height left under the search row and messages.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // chapterId is the item key, so ids must be unique within results or LazyColumn
                // throws.
                items(state.results, key = { it.chapterId }) { result ->
                    SearchResultRow(result) { onChapterClick(result.chapterId) }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}

@Composable
private fun SearchResultRow(result: SearchResult, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row takes the tap.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f, fill = false) lets a long title shrink and ellipsize to leave room for
            // the marker and count, without stretching a short one.
            Text(
                result.title,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Entries of KIND_RELATED get a small marker so they stand out from chapters.
            if (result.kind == ChapterEntity.KIND_RELATED) {
                Text("相关", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            Text(
                "${result.wordCount} 字",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The snippet line appears only when it is non-empty and is cut off at two lines.
        if (result.snippet.isNotEmpty()) {
            Text(
                result.snippet,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
