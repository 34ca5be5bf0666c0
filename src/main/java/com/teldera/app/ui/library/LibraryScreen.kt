/*
 * Shows the user's books as a grouped grid or list and runs the shelf actions from the top bar.
 * Book data and layout come from LibraryViewModel, while imports go through ImportViewModel, whose
 * state drives ImportDialogsHost and the completion dialog. Export takes two steps:
 * BookPickerDialog picks ids, then ExportBooksResult builds a BookExportResult on the IO
 * dispatcher and parks it in pendingExport. The dialog that follows either saves it through a
 * create-document launcher or shares it. Setting a cover is also two steps joined by coverBookId:
 * a single-book picker, then the system photo picker.
 */
package com.teldera.app.ui.library

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldera.app.data.LibraryLayout
import com.teldera.app.data.LibraryPrefs
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.BookWithStats
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.BrandTitle
import com.teldera.app.ui.common.WriterTopAppBar
import com.teldera.app.ui.importer.ImportDialogsHost
import com.teldera.app.ui.importer.ImportMessageDialog
import com.teldera.app.ui.importer.ImportTarget
import com.teldera.app.ui.importer.ImportUiState
import com.teldera.app.ui.importer.ImportViewModel
import com.teldera.app.ui.theme.AppSpacing
import com.teldera.app.util.BookExportResult
import com.teldera.app.util.PrivacySettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 书架：网格 / 列表两种显示，有标签时按标签分组；顶栏快捷创建、新建与更多菜单。 */
@Composable
fun LibraryScreen(
    repository: WriterRepository,
    onBook: (String) -> Unit,
    onEditor: (bookId: String, chapterId: String) -> Unit,
    onReorder: () -> Unit,
    modifier: Modifier = Modifier,
    gridState: LazyGridState = rememberLazyGridState(),
    listState: LazyListState = rememberLazyListState(),
) {
    val context = LocalContext.current
    // The viewModel factory lambdas run only when no instance is stored yet, so repository and
    // prefs are captured once. The application context is passed because these objects can outlive
    // the activity.
    val viewModel: LibraryViewModel = viewModel { LibraryViewModel(repository, LibraryPrefs(context.applicationContext)) }
    val importViewModel: ImportViewModel = viewModel { ImportViewModel(repository, context.applicationContext) }
    val books by viewModel.books.collectAsStateWithLifecycle()
    val layout by viewModel.layout.collectAsStateWithLifecycle()
    // Kept as a State rather than unwrapped with by, because the grid and list item helpers below
    // receive the State itself.
    val hideBookInfo = PrivacySettings.hideBookInfo.collectAsStateWithLifecycle()
    val importState by importViewModel.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    var menuOpen by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var pickingExport by remember { mutableStateOf(false) }
    var pickingCover by remember { mutableStateOf(false) }
    // Carries the chosen book from the picker to the photo picker's callback, which receives only
    // a Uri.
    var coverBookId by remember { mutableStateOf<String?>(null) }
    // Held as a MutableState object instead of a delegated var so that shareBookExport can be
    // handed the holder itself. While it is non-null, the export dialog stays on screen.
    val pendingExport: MutableState<BookExportResult?> = remember { mutableStateOf(null) }

    // A cancelled pick delivers an empty list, which is passed to start unchanged. Imports from
    // this launcher always target a new book.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        importViewModel.start(uris, ImportTarget.NewBook)
    }
    // Cancelling the photo picker gives a null Uri. coverBookId is cleared in both cases so that a
    // later pick cannot be applied to an earlier book.
    val coverLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        val id = coverBookId
        if (uri != null && id != null) viewModel.setCover(id, uri)
        coverBookId = null
    }
    // The argument given at launch is only the suggested file name. If the user cancels, uri is
    // null, nothing runs and pendingExport stays set, so the export dialog remains open for
    // another try. After a save attempt, the toast reports the Boolean from ExportSaveOk and the
    // dialog closes.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
        val result = pendingExport.value
        if (uri != null && result != null) scope.launch {
            val ok = withContext(Dispatchers.IO) { ExportSaveOk(context, uri, result).invoke() }
            Toast.makeText(context, if (ok) "已保存" else "保存失败", Toast.LENGTH_SHORT).show()
            pendingExport.value = null
        }
    }

    // contentWindowInsets keeps only the horizontal safe-drawing insets, so innerPadding adds side
    // insets to the bar space but no bottom inset.
    Scaffold(
        modifier = modifier,
        topBar = {
            WriterTopAppBar(
                title = { BrandTitle() },
                actions = {
                    IconButton(onClick = { viewModel.quickCreateInspiration(onEditor) }) {
                        Icon(painterResource(AppIcons.quickCreate), contentDescription = "快捷创建")
                    }
                    IconButton(onClick = { creating = true }) {
                        Icon(painterResource(AppIcons.add), contentDescription = "新建")
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(painterResource(AppIcons.more), contentDescription = "更多")
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // This item offers the other layout: in GRID it reads as the list
                            // option and switches to LIST, and the reverse in LIST.
                            val grid = layout == LibraryLayout.GRID
                            DropdownMenuItem(text = { Text(if (grid) "列表显示" else "网格显示") }, onClick = {
                                menuOpen = false
                                viewModel.setLayout(if (grid) LibraryLayout.LIST else LibraryLayout.GRID)
                            })
                            DropdownMenuItem(text = { Text("书库排序") }, onClick = { menuOpen = false; onReorder() })
                            DropdownMenuItem(text = { Text("导入") }, onClick = {
                                menuOpen = false
                                importLauncher.launch(arrayOf("*/*"))
                            })
                            // These items only raise flags; the pickers they open are composed
                            // after the Scaffold.
                            DropdownMenuItem(text = { Text("导出") }, onClick = { menuOpen = false; pickingExport = true })
                            DropdownMenuItem(text = { Text("设置封面") }, onClick = { menuOpen = false; pickingCover = true })
                        }
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal),
    ) { innerPadding ->
        val groups = remember(books) { groupByTag(books) }
        val contentModifier = Modifier.fillMaxSize().padding(innerPadding)
        // An empty shelf shows a placeholder in place of either layout.
        if (books.isEmpty()) {
            Box(contentModifier, contentAlignment = Alignment.Center) {
                Text("书架还是空的", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else if (layout == LibraryLayout.GRID) {
            // Adaptive(100.dp) fits as many columns of at least 100dp as the width allows, so the
            // column count changes with screen width and rotation.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(100.dp),
                modifier = contentModifier,
                state = gridState,
                contentPadding = PaddingValues(AppSpacing.lg),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                groups.forEach { group ->
                    if (group.tag.isNotEmpty()) {
                        // A header spans the whole row via maxLineSpan, and its key carries a
                        // "tag:" prefix. Headers are unique because groupByTag yields one group
                        // per trimmed tag. The tagless group gets no header.
                        item(key = "tag:${group.tag}", span = { GridItemSpan(maxLineSpan) }) { TagHeader(group.tag) }
                    }
                    // The GridItems helpers take an untyped list, so the key lambda casts each
                    // element back to BookWithStats; each cell spans one column.
                    val items: List<Any?> = group.books
                    items(
                        count = items.size,
                        key = GridItemsKey({ (it as BookWithStats).book.id }, items),
                        span = GridItemsSpan({ GridItemSpan(1) }, items),
                        contentType = GridItemsContentType(GridItemsDefaultKey, items),
                        itemContent = GridItemsContent(items, onBook, hideBookInfo),
                    )
                }
            }
        } else {
            LazyColumn(
                modifier = contentModifier,
                state = listState,
                contentPadding = PaddingValues(AppSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                groups.forEach { group ->
                    if (group.tag.isNotEmpty()) item(key = "tag:${group.tag}") { TagHeader(group.tag) }
                    // One content object serves the whole group, and clicks are mapped to the book
                    // id before reaching onBook.
                    val content = LibraryBookItemContent(group.books, { onBook(it.book.id) }, hideBookInfo)
                    // Using book ids as keys lets rows keep their state when the shelf order or
                    // grouping changes.
                    items(
                        count = group.books.size,
                        key = LibraryBookKey({ it.book.id }, group.books),
                        contentType = LibraryBookContentType(LibraryNullContentType, group.books),
                    ) { index -> with(content) { Content(index) } }
                }
            }
        }
    }

    // The dialog closes before createBook receives the field text exactly as typed.
    if (creating) CreateBookDialog(onDismiss = { creating = false }, onCreate = { creating = false; viewModel.createBook(it) })

    if (pickingExport) {
        BookPickerDialog("选择要导出的作品", books, multiple = true, onDismiss = { pickingExport = false }) { ids ->
            pickingExport = false
            // The export is built on the IO dispatcher. On success the result is parked in
            // pendingExport, which opens the dialog below; on failure only a toast is shown.
            scope.launch {
                withContext(Dispatchers.IO) { ExportBooksResult(context, "书架导出", ids, viewModel).invoke() }
                    .onSuccess { pendingExport.value = it }
                    .onFailure { Toast.makeText(context, "导出失败", Toast.LENGTH_SHORT).show() }
            }
        }
    }
    // Save opens the create-document launcher with the result's file name as the suggestion. Share
    // runs in a coroutine and gets the pendingExport holder. Dismissing drops the result.
    pendingExport.value?.let { result ->
        AlertDialog(
            onDismissRequest = { pendingExport.value = null },
            title = { Text("导出 / 分享") },
            text = { Text(result.fileName) },
            confirmButton = { TextButton(onClick = { saveLauncher.launch(result.fileName) }) { Text("保存到本地") } },
            dismissButton = {
                TextButton(onClick = { scope.launch { shareBookExport(context, result, pendingExport) } }) { Text("分享") }
            },
        )
    }

    if (pickingCover) {
        BookPickerDialog("选择作品", books, multiple = false, onDismiss = { pickingCover = false }) { ids ->
            pickingCover = false
            // first() relies on single mode calling onPicked with exactly one id.
            coverBookId = ids.first()
            coverLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    // The host receives the whole import state and the view model's handlers; the Done state gets
    // its own message dialog just below.
    ImportDialogsHost(
        state = importState,
        onTitleChange = importViewModel::onTitleChange,
        onToggleBook = importViewModel::onToggleBook,
        onToggleChapter = importViewModel::onToggleChapter,
        onDismiss = importViewModel::onDismiss,
        onConfirm = importViewModel::onConfirm,
        onEncodingChange = importViewModel::onEncodingChange,
    )
    (importState as? ImportUiState.Done)?.let { done ->
        ImportMessageDialog(
            title = "导入完成",
            message = done.titles.joinToString("\n") { "《$it》" },
            onDismiss = importViewModel::reset,
        )
    }
}

/** 有书带标签时分组：无标签的书在前（不显示标题），其余按标签首次出现的顺序。 */
internal fun groupByTag(books: List<BookWithStats>): List<BookTagGroup> =
    books.groupBy { it.book.tags.trim() }
        .entries.sortedBy { it.key.isNotEmpty() }
        .map { BookTagGroup(it.key, it.value) }

/**
 * Top padding adds space above each tag header, separating it from the previous group.
 */
@Composable
private fun TagHeader(tag: String) {
    Text(
        tag,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = AppSpacing.sm),
    )
}

@Composable
private fun CreateBookDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // Lives only while the dialog is composed, so each new dialog starts with an empty title.
    var title by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建作品") },
        text = {
            OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("书名") }, singleLine = true)
        },
        confirmButton = { TextButton(onClick = { onCreate(title) }) { Text("创建") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 选书弹窗：[multiple] 时勾选多本后确认，否则点一本即选中。 */
@Composable
private fun BookPickerDialog(
    title: String,
    books: List<BookWithStats>,
    multiple: Boolean,
    onDismiss: () -> Unit,
    onPicked: (List<String>) -> Unit,
) {
    // Picks are local to the dialog and start empty each time it opens; in single mode they are
    // never used.
    var picked by remember { mutableStateOf(setOf<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                items(books, key = { it.book.id }) { item ->
                    val id = item.book.id
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // In multiple mode a tap toggles the id in the set. In single mode it
                            // reports that one id at once, which is why that mode has no confirm
                            // button.
                            if (multiple) picked = if (id in picked) picked - id else picked + id else onPicked(listOf(id))
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null, so the checkbox only displays the state and the
                        // row click does the toggling.
                        if (multiple) Checkbox(checked = id in picked, onCheckedChange = null)
                        Text(item.book.title, modifier = Modifier.padding(vertical = AppSpacing.md))
                    }
                }
            }
        },
        confirmButton = {
            if (multiple) {
                // Ids keep the shelf order, whatever order they were ticked in.
                TextButton(onClick = { onPicked(books.map { it.book.id }.filter { it in picked }) }, enabled = picked.isNotEmpty()) {
                    Text("导出")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
