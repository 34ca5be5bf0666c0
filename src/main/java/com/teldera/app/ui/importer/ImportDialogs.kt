/*
 * Turns an ImportUiState into the import flow's UI: an undismissable progress dialog while parsing
 * or writing, a full-screen preview for choosing books and chapters, and an error dialog on
 * failure. ImportDialogsHost picks one view per state and passes the caller's callbacks down. The
 * preview never edits the plan itself; it reports book and chapter positions through those
 * callbacks, and what it shows changes only when a new plan arrives. A tapped chapter opens a
 * read-only preview that reads lazy text on the IO dispatcher. When the plan targets an existing
 * book, titles become read-only and the labels switch to wording about appending.
 */
package com.teldera.app.ui.importer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.common.WriterTopAppBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导入流程的弹窗：进度、预览、错误。宿主在 [ImportDialogsHost] 里统一挂载。 */
@Composable
fun ImportDialogsHost(
    state: ImportUiState,
    onTitleChange: (Int, String) -> Unit,
    onToggleBook: (Int) -> Unit,
    onToggleChapter: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onEncodingChange: (Int, String) -> Unit = { _, _ -> },
) {
    // Each state maps to exactly one view, and the when covers every state, so a new state forces
    // a decision here.
    when (val s = state) {
        // Parsing and Importing share the same undismissable dialog and differ only in the
        // message.
        ImportUiState.Parsing -> ImportProgressDialog("正在解析文件…")
        ImportUiState.Importing -> ImportProgressDialog("正在写入…")
        is ImportUiState.Preview -> ImportPreviewScreen(
            plan = s.plan,
            onTitleChange = onTitleChange,
            onToggleBook = onToggleBook,
            onToggleChapter = onToggleChapter,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
            onEncodingChange = onEncodingChange,
        )
        is ImportUiState.Failed -> ImportMessageDialog(
            title = "导入失败",
            message = s.message,
            onDismiss = onDismiss,
        )
        // Idle and Done both draw nothing, so this host shows no completion message of its own.
        ImportUiState.Idle, is ImportUiState.Done -> {}
    }
}

/** 导入预览：一列表选择书籍和章节，编码原地切换。 */
@Composable
fun ImportPreviewScreen(
    plan: ImportPlan,
    onTitleChange: (Int, String) -> Unit,
    onToggleBook: (Int) -> Unit,
    onToggleChapter: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onEncodingChange: (Int, String) -> Unit = { _, _ -> },
) {
    // Non-null only when appending into an existing book. A null target makes book titles editable
    // and selects the new-book labels below.
    val target = plan.target as? ImportTarget.Existing
    // The chapter whose preview dialog is open, or null for none. It lives only in this
    // composition, so it is lost when the preview screen leaves.
    var previewChapter by remember { mutableStateOf<PlanChapter?>(null) }

    // kind 为 0 时按章节追加，相关内容也一并计入
    val selStats = remember(plan, target) {
        // Totals are recomputed only when plan or target change, because remember compares these
        // keys by equality.
        var chapters = 0
        var words = 0L
        // Only selected books are visited, and within them only selected chapters count.
        plan.books.filter { it.selected }.forEach { b ->
            val selected = b.chapters.filter { it.selected }
            // When appending as chapters, every related item of a selected book is added
            // regardless of its own selection. For example, a selected book with 3 of 5 chapters
            // checked and 2 related items counts 5 when the target kind is KIND_CHAPTER. For a new
            // book or any other kind it counts 3.
            chapters += selected.size + if (target != null && target.kind == ChapterEntity.KIND_CHAPTER) b.related.size else 0
            // Word totals follow the same rule as the chapter count and are kept as Long.
            words += selected.sumOf { it.wordCount } + if (target != null && target.kind == ChapterEntity.KIND_CHAPTER) b.related.sumOf { it.wordCount } else 0L
        }
        // The pair is unpacked just below into the two figures the bottom bar shows.
        chapters to words
    }
    val (selectedChapters, selectedWords) = selStats
    // Counts books through hasAppendableContent for the target kind when appending, and through
    // shouldImport otherwise, rather than through the selected flag. This count is the only thing
    // that enables the confirm button.
    val selectedBooks = remember(plan, target) {
        plan.books.count { book ->
            if (target != null) book.hasAppendableContent(target.kind) else book.shouldImport()
        }
    }

    // Turning off the platform default width lets the Surface fill the screen, so the dialog acts
    // as a full-screen page.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Scaffold supplies innerPadding so the list does not run under the top bar or the
            // bottom bar.
            Scaffold(
                topBar = {
                    WriterTopAppBar(
                        title = { Text(if (target != null) "导入到本书" else "导入预览") },
                        actions = {
                            TextButton(onClick = onDismiss) {
                                Text("取消")
                            }
                        },
                    )
                },
                bottomBar = {
                    ImportBottomBar(
                        selectedBooks = selectedBooks,
                        selectedChapters = selectedChapters,
                        selectedWords = selectedWords,
                        appendTargetTitle = target?.title,
                        onConfirmImport = onConfirm,
                    )
                },
            ) { innerPadding ->
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys in a LazyColumn must be unique. Fixed strings and index-based keys keep
                    // the summary, headers, chapters and tip from colliding.
                    item(key = "summary") {
                        ImportSummaryCard(plan)
                    }
                    // Each book adds a header item and, only while it is selected, one row per
                    // chapter. An unselected book collapses to its header.
                    plan.books.forEachIndexed { idx, book ->
                        item(key = "book-$idx") {
                            // Titles can be edited only for new books. The lambdas capture idx so
                            // the caller learns which book changed.
                            BookHeaderCard(
                                book = book,
                                titleEditable = target == null,
                                onTitleChange = { onTitleChange(idx, it) },
                                onToggleBook = { onToggleBook(idx) },
                                onEncodingChange = { onEncodingChange(idx, it) },
                            )
                        }
                        if (book.selected) {
                            // Chapter keys join the book index and the chapter index, so chapters
                            // at the same position in different books stay distinct.
                            itemsIndexed(book.chapters, key = { i, _ -> "chapter-$idx-$i" }) { i, chapter ->
                                ChapterRow(
                                    chapter = chapter,
                                    onToggle = { onToggleChapter(idx, i) },
                                    onPreview = { previewChapter = chapter },
                                )
                            }
                        }
                    }
                    // A closing note that changes wording when appending, since appended content
                    // goes to the end of the existing book.
                    item(key = "tip") {
                        Text(
                            text = if (target != null) {
                                "导入后统一按纯文本保存，内容会追加到本书末尾；字号、加粗、图片不会带过来。"
                            } else {
                                "导入后统一按纯文本保存：字号、加粗、图片等格式不会带过来。"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
            }
        }
    }

    // The chapter preview is drawn after the full-screen Dialog as its own window on top.
    // Dismissing it clears previewChapter.
    previewChapter?.let { chapter ->
        ChapterPreviewDialog(chapter = chapter, onDismiss = { previewChapter = null })
    }
}

@Composable
private fun ImportBottomBar(
    selectedBooks: Int,
    selectedChapters: Int,
    selectedWords: Long,
    appendTargetTitle: String?,
    onConfirmImport: () -> Unit,
) {
    // A fixed footer with the running totals and the confirm action.
    Surface(color = MaterialTheme.colorScheme.surfaceContainerLow, tonalElevation = 0.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // Shows books, chapters and words side by side, with words shortened through
                // formatWords.
                Text(
                    text = "$selectedBooks 本 · $selectedChapters 章 · ${formatWords(selectedWords)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The second line names the target book when appending, and otherwise reminds the
                // user that unchecked items are skipped.
                Text(
                    text = if (appendTargetTitle != null) {
                        "追加到《$appendTargetTitle》末尾"
                    } else {
                        "取消勾选的内容不会被导入"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Enabled as soon as at least one book counts, whatever the chapter total is.
            Button(
                onClick = onConfirmImport,
                enabled = selectedBooks > 0,
                shape = MaterialTheme.shapes.medium,
            ) {
                // The label matches the mode: append into a book, or import new books.
                Text(if (appendTargetTitle != null) "追加" else "导入")
            }
        }
    }
}

@Composable
private fun ImportSummaryCard(plan: ImportPlan) {
    // The target is derived again from the plan, so this card needs no extra parameter.
    val target = plan.target as? ImportTarget.Existing
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            if (target != null) {
                // KIND_CHAPTER reads as appending chapters. Every other kind is worded as related
                // content.
                Text(
                    text = if (target.kind == ChapterEntity.KIND_CHAPTER) "追加到《${target.title}》的章节" else "追加到《${target.title}》的相关内容",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(6.dp))
            }
            Text(text = "来源", style = MaterialTheme.typography.titleSmall)
            // One ellipsized line per source name keeps long file names from wrapping.
            plan.sourceNames.forEach { name ->
                Text(
                    text = "· $name",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            // This counts every recognised book, including unselected ones.
            Text(
                text = "识别到 ${plan.books.size} 本书",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Warnings for the whole plan are shown in the error colour, below the book count.
            plan.warnings.forEach { w ->
                Text(
                    text = w,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

@Composable
private fun BookHeaderCard(
    book: PlanBook,
    titleEditable: Boolean,
    onTitleChange: (String) -> Unit,
    onToggleBook: () -> Unit,
    onEncodingChange: (String) -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox ignores the new value and only reports a toggle. The tick follows
                // book.selected, so it changes only when an updated plan comes back.
                Checkbox(checked = book.selected, onCheckedChange = {
                    onToggleBook()
                })
                Spacer(Modifier.width(4.dp))
                // An editable field for new books, and a read-only label when appending into an
                // existing book.
                if (titleEditable) {
                    OutlinedTextField(
                        value = book.title,
                        onValueChange = onTitleChange,
                        label = { Text("书名") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium,
                    )
                } else {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "来源书籍",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = book.title,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = buildString {
                    // These figures describe the whole book, not the current selection. For
                    // example, 12 chapters and 35000 words show as 12 章 · 3.5 万字.
                    append("${book.chapters.size} 章 · ${formatWords(book.wordCount)}")
                    if (book.related.isNotEmpty()) append(" · 相关 ${book.related.size} 个")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The source note appears only when it holds visible text.
            if (book.sourceNote.isNotBlank()) {
                Text(
                    text = book.sourceNote,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The encoding picker appears only when the book offers alternative encodings.
            if (book.encodingOptions.isNotEmpty()) {
                // Menu state is remembered inside this book's item, so each book has its own open
                // or closed menu.
                var menuOpen by remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(onClick = { menuOpen = true }) {
                        // A null encodingName is labelled as automatic detection.
                        Text("编码：${book.encodingName ?: "自动"}")
                    }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                    ) {
                        // Picking an entry closes the menu first, then reports the encoding name
                        // so the caller can re-read the book with it.
                        book.encodingOptions.forEach { enc ->
                            DropdownMenuItem(
                                text = { Text(enc) },
                                onClick = {
                                    menuOpen = false
                                    onEncodingChange(enc)
                                },
                            )
                        }
                    }
                }
            }
            // Warnings for this book only, in the tertiary colour so they stand apart from the
            // plan-wide errors.
            book.warnings.forEach { w ->
                Text(text = "· $w",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
        }
    }
}

@Composable
internal fun ChapterRow(
    chapter: PlanChapter,
    onToggle: () -> Unit,
    onPreview: () -> Unit,
) {
    // Tapping the row opens the preview, while the checkbox handles its own taps to toggle
    // selection.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPreview)
            .padding(start = 36.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Like the book checkbox, this ignores the new value and relies on the plan to reflect the
        // toggle.
        Checkbox(checked = chapter.selected, onCheckedChange = { onToggle() })
        Column(modifier = Modifier.weight(1f)) {
            // A blank title falls back to a placeholder, so the row never looks empty.
            Text(
                text = chapter.title.ifBlank { "未命名章节" },
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${chapter.wordCount} 字",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = "查看",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/** 章节只读预览（纯文本前 4000 字），懒加载的章节按需读取正文。 */
@Composable
private fun ChapterPreviewDialog(chapter: PlanChapter, onDismiss: () -> Unit) {
    // Both states are keyed on the chapter, so opening a different chapter resets them. A lazy
    // chapter starts out loading.
    var content by remember(chapter) { mutableStateOf(chapter.content) }
    var loading by remember(chapter) { mutableStateOf(chapter.isLazy) }
    // The effect restarts per chapter and is cancelled if the dialog leaves composition before
    // loading ends.
    LaunchedEffect(chapter) {
        if (!chapter.isLazy) return@LaunchedEffect
        // loadedText runs on the IO dispatcher to keep the read off the main thread.
        content = withContext(Dispatchers.IO) { chapter.loadedText() }
        loading = false
    }
    // Only the first 4000 characters are shown. For example, a 4500-character body shows 4000 plus
    // a trailing note, while a blank body shows a placeholder instead.
    val body = content.take(4000).ifBlank { "（本章没有正文）" }
        .let { if (content.length > 4000) it + "\n\n……（仅预览前 4000 字）" else it }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(chapter.title.ifBlank { "未命名章节" }) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A spinner replaces the text until the lazy load completes.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                } else {
                    Text(text = body, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** 进度弹窗，无法手动关闭。 */
@Composable
fun ImportProgressDialog(message: String) {
    // The empty dismiss handler and empty confirm slot mean back presses and outside taps do
    // nothing, so the dialog stays until the state changes.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text("导入") },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text(text = message, style = MaterialTheme.typography.bodyMedium)
            }
        },
    )
}

@Composable
fun ImportMessageDialog(title: String, message: String, onDismiss: () -> Unit) {
    // The body is capped at 360dp and scrolls, so long error messages stay readable.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(title) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            ) { Text(message, style = MaterialTheme.typography.bodyMedium) }
        },
    )
}

/**
 * Counts of 10000 or more are shown in units of 万 with one decimal: 12345 becomes 1.2 万字, while
 * 9999 stays 9999 字. String.format uses the default locale, so the decimal separator follows the
 * device.
 */
private fun formatWords(count: Long): String =
    if (count >= 10000L) String.format("%.1f 万字", count / 10000.0) else "$count 字"
