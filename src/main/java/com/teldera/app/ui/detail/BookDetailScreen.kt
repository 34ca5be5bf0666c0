package com.teldera.app.ui.detail

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.ui.export.ChapterExportDialog
import com.teldera.app.ui.importer.ImportDialogsHost
import com.teldera.app.ui.importer.ImportMessageDialog
import com.teldera.app.ui.importer.ImportTarget
import com.teldera.app.ui.importer.ImportUiState
import com.teldera.app.ui.importer.ImportViewModel
import com.teldera.app.util.BookExportResult
import com.teldera.app.util.BookExporter

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 书籍详情：信息栏、置顶栏、正文 / 相关列表，以及整本书的操作。 */
@Composable
fun BookDetailScreen(
    repository: WriterRepository,
    bookId: String,
    onBack: () -> Unit,
    onChapter: (String) -> Unit,
    onSort: (Int) -> Unit,
    onSearch: () -> Unit,
    viewModel: BookDetailViewModel = viewModel(key = "detail-$bookId") {
        BookDetailViewModel(repository, bookId)
    },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var kind by rememberSaveable { mutableStateOf(ChapterEntity.KIND_CHAPTER) }
    var menu by remember { mutableStateOf<Pair<String, ChapterMenuSource>?>(null) }
    var showMore by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<ChapterEntity?>(null) }
    var deleting by remember { mutableStateOf<ChapterEntity?>(null) }
    var chapterExport by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showTags by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    var showExportScope by remember { mutableStateOf(false) }
    var showDeleteBook by remember { mutableStateOf(false) }
    val pendingBookExport = remember { mutableStateOf<BookExportResult?>(null) }
    val showBookExportAction = remember { mutableStateOf(false) }

    val importViewModel: ImportViewModel = viewModel(key = "import-$bookId") {
        ImportViewModel(repository, context.applicationContext)
    }
    val importState by importViewModel.state.collectAsStateWithLifecycle()
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        importViewModel.start(uris, ImportTarget.Existing(bookId, state.title, kind))
    }

    LaunchedEffect(viewModel) {
        viewModel.saveErrors.collect(SaveFailureToastCollector(context))
    }

    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.updateCover(uri)
    }
    val bookSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(pendingBookExport.value?.mimeType ?: "*/*")
    ) { uri ->
        val result = pendingBookExport.value
        if (uri != null && result != null) scope.launch {
            val ok = withContext(Dispatchers.IO) { saveBookToFile(context, uri, result) }
            Toast.makeText(context, if (ok) "已保存" else "保存失败", Toast.LENGTH_SHORT).show()
            if (ok) pendingBookExport.value = null
        }
    }

    val menuActions = ChapterMenuActions(
        onTogglePin = { chapter ->
            menu = null
            viewModel.togglePin(chapter.id) {
                Toast.makeText(
                    context,
                    "置顶已满（上限${BookDetailViewModel.MAX_PINNED}条）",
                    Toast.LENGTH_SHORT
                ).show()
            }
        },
        onMove = { chapter ->
            menu = null
            viewModel.moveToKind(chapter.id, 1 - chapter.kind)
        },
        onRename = { chapter -> menu = null; renaming = chapter },
        onSort = { menu = null; onSort(kind) },
        onExport = { chapter ->
            menu = null
            viewModel.loadChapterForExport(chapter.id) { title, text -> chapterExport = title to text }
        },
        onDelete = { chapter -> menu = null; deleting = chapter }
    )

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = { Text(state.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    Box {
                        IconButton(onClick = { showMore = true }, content = moreIcon)
                        DropdownMenu(expanded = showMore, onDismissRequest = { showMore = false }) {
                            DropdownMenuItem(text = editInfoText, onClick = { showMore = false; showInfo = true })
                            DropdownMenuItem(text = searchBookText, onClick = { showMore = false; onSearch() })
                            DropdownMenuItem(text = exportBookMenuText, onClick = { showMore = false; showExportScope = true })
                            DropdownMenuItem(
                                text = importToBookText,
                                onClick = { showMore = false; importLauncher.launch(arrayOf("*/*")) }
                            )
                            DropdownMenuItem(text = deleteBookMenuText, onClick = { showMore = false; showDeleteBook = true })
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreate = true }, content = newBodyIcon)
        }
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    InfoLine("创建于 ${formatTime(state.createdAt)}")
                    InfoLine("更新于 ${formatTime(state.updatedAt)}")
                    InfoLine("正文 ${state.chapterCount} 章 · ${state.totalWords} 字")
                    InfoLine("相关 ${state.relatedCount} 条 · ${state.relatedTotalWords} 字")
                    Row(Modifier.clickable { showTags = true }, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        InfoLine("标签")
                        if (state.tags.isEmpty()) InfoLine("—")
                        state.tags.forEach { tag ->
                            Text(tag, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Column(Modifier.weight(1f)) {
                    InfoLine("置顶栏")
                    state.pinnedItems.forEach { chapter ->
                        ChapterCard(
                            chapter = chapter,
                            showMenu = menu == chapter.id to ChapterMenuSource.PINNED,
                            onOpen = { onChapter(chapter.id) },
                            onLongPress = { menu = chapter.id to ChapterMenuSource.PINNED },
                            onDismissMenu = { menu = null },
                            menuActions = menuActions
                        )
                    }
                }
            }
            SecondaryTabRow(selectedTabIndex = kind) {
                Tab(selected = kind == ChapterEntity.KIND_CHAPTER, onClick = { kind = ChapterEntity.KIND_CHAPTER }, text = { Text("正文") })
                Tab(selected = kind == ChapterEntity.KIND_RELATED, onClick = { kind = ChapterEntity.KIND_RELATED }, text = { Text("相关") })
            }
            val items = if (kind == ChapterEntity.KIND_CHAPTER) state.chapters else state.related
            val content = ChapterListItemContent(
                items = items,
                menuChapterId = menu?.takeIf { it.second == ChapterMenuSource.LIST }?.first,
                onOpenChapter = onChapter,
                onLongPress = { chapter -> menu = chapter.id to ChapterMenuSource.LIST },
                onDismissMenu = { menu = null },
                menuActions = menuActions
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(
                    count = items.size,
                    key = ChapterItemKey({ (it as ChapterEntity).id }, items),
                    contentType = ChapterItemContentType(ChapterNullContentType, items)
                ) { index -> content(this, index) }
            }
        }
    }

    if (showCreate) {
        // 标题留空时按编辑器新建条目的规则编号。
        TitleDialog(
            titleContent = { Text(if (kind == ChapterEntity.KIND_CHAPTER) "新建正文" else "新建相关") },
            initial = "",
            label = titleText,
            confirm = createTextButtonContent,
            dismiss = cancelCreateButtonContent,
            onDismiss = { showCreate = false },
            onConfirm = { input ->
                showCreate = false
                val title = input.trim().ifEmpty {
                    if (kind == ChapterEntity.KIND_RELATED) "相关 ${state.relatedCount + 1}" else "第 ${state.chapterCount + 1} 章"
                }
                viewModel.createChapter(title, kind, onChapter)
            }
        )
    }
    renaming?.let { chapter ->
        TitleDialog(
            titleContent = renameChapterText,
            initial = chapter.title,
            label = chapterTitleText,
            confirm = confirmTextButtonContent,
            dismiss = cancelRenameButtonContent,
            onDismiss = { renaming = null },
            onConfirm = { viewModel.renameChapter(chapter.id, it); renaming = null }
        )
    }
    deleting?.let { chapter ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = deleteChapterText,
            text = { Text("确定删除「${chapter.title}」？") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteChapter(chapter.id); deleting = null }, content = deleteChapterButtonContent)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelDeleteChapterButtonContent) }
        )
    }
    chapterExport?.let { (title, text) ->
        ChapterExportDialog(title = title, text = text, onDismiss = { chapterExport = null })
    }
    if (showTags) {
        TitleDialog(
            titleContent = editTagsText,
            initial = state.tags.joinToString(separator = ""),
            label = editTagsLabelText,
            confirm = saveTagsButtonContent,
            dismiss = cancelTagsButtonContent,
            onDismiss = { showTags = false },
            onConfirm = { viewModel.updateTags(it); showTags = false }
        )
    }
    if (showInfo) {
        var title by remember { mutableStateOf(state.title) }
        var tags by remember { mutableStateOf(state.tags.joinToString(separator = "")) }
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = editInfoTitleText,
            text = {
                Column {
                    OutlinedTextField(value = title, onValueChange = { title = it }, label = bookNameText, singleLine = true)
                    OutlinedTextField(value = tags, onValueChange = { tags = it }, label = editInfoTagsLabelText, singleLine = true)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            modifier = Modifier.weight(1f),
                            content = selectCoverButtonContent
                        )
                        OutlinedButton(
                            onClick = { viewModel.clearCover() },
                            enabled = state.coverPath != null,
                            modifier = Modifier.weight(1f),
                            content = restoreDefaultButtonContent
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.updateBookInfo(title, tags); showInfo = false },
                    content = saveInfoButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { showInfo = false }, content = cancelInfoButtonContent) }
        )
    }
    if (showExportScope) {
        AlertDialog(
            onDismissRequest = { showExportScope = false },
            title = exportScopeTitleText,
            text = {
                Column {
                    BOOK_EXPORT_SCOPES.forEach { (exportScope, label) ->
                        TextButton(
                            onClick = {
                                showExportScope = false
                                viewModel.loadBookContent { title, chapters, related ->
                                    scope.launch {
                                        runBookExport(
                                            context, title, exportScope, chapters, related,
                                            pendingBookExport, showBookExportAction
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(label) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showExportScope = false }, content = cancelExportScopeButtonContent) }
        )
    }
    val pending = pendingBookExport.value
    if (showBookExportAction.value && pending != null) {
        AlertDialog(
            onDismissRequest = { showBookExportAction.value = false },
            title = exportActionTitleText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(pending.fileName, style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(
                        onClick = { showBookExportAction.value = false; bookSaver.launch(pending.fileName) },
                        modifier = Modifier.fillMaxWidth(),
                        content = saveLocalButtonContent
                    )
                    OutlinedButton(
                        onClick = {
                            showBookExportAction.value = false
                            scope.launch { shareBookExport(context, pending, pendingBookExport) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = shareButtonContent
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    onClick = { showBookExportAction.value = false; pendingBookExport.value = null },
                    content = cancelExportActionButtonContent
                )
            }
        )
    }
    ImportDialogsHost(
        state = importState,
        onTitleChange = importViewModel::onTitleChange,
        onToggleBook = importViewModel::onToggleBook,
        onToggleChapter = importViewModel::onToggleChapter,
        onDismiss = importViewModel::onDismiss,
        onConfirm = importViewModel::onConfirm,
        onEncodingChange = importViewModel::onEncodingChange
    )
    (importState as? ImportUiState.Done)?.let { done ->
        ImportMessageDialog(
            title = "导入完成",
            message = "已追加 ${done.appendedCount} 项到《${done.targetTitle}》",
            onDismiss = importViewModel::reset
        )
    }
    if (showDeleteBook) {
        AlertDialog(
            onDismissRequest = { showDeleteBook = false },
            title = deleteBookTitleText,
            text = { Text("确定删除《${state.title}》？") },
            confirmButton = {
                TextButton(
                    onClick = { showDeleteBook = false; viewModel.deleteBook { onBack() } },
                    content = deleteErrorTextButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteBook = false }, content = cancelDeleteBookButtonContent) }
        )
    }
}

/** 导出全书的范围，顺序同 [BookExporter] 的说明。 */
private val BOOK_EXPORT_SCOPES = listOf(
    BookExporter.SCOPE_CHAPTERS to "仅正文（TXT）",
    BookExporter.SCOPE_RELATED to "仅相关（TXT）",
    BookExporter.SCOPE_EPUB to "正文（EPUB）",
    BookExporter.SCOPE_BY_ITEM to "按条目（ZIP）"
)

private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)

private fun formatTime(millis: Long): String =
    if (millis <= 0) "—" else TIME_FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

@Composable
private fun InfoLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** 单个输入框的对话框：新建、重命名与编辑标签共用。 */
@Composable
private fun TitleDialog(
    titleContent: @Composable () -> Unit,
    initial: String,
    label: @Composable () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = titleContent,
        text = { OutlinedTextField(value = value, onValueChange = { value = it }, label = label, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(value) }, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismiss) }
    )
}
