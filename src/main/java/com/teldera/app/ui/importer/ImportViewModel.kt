/*
 * Drives a file import: each picked Uri is copied into a cache "import" folder, parsed by kind
 * into an ImportPlan of PlanBook entries, and shown as a Preview state that the user edits before
 * confirming. The StateFlow moves Idle → Parsing → Preview or Failed, then Importing → Done or
 * Failed. Every edit goes through updateBook and acts only while the state is Preview. Backup
 * chapters keep a LazyContentRef into their cached copy instead of text, read through textOf when
 * drafts are built. Confirm, reset and onCleared delete the copies, and the extension functions at
 * the end pick which books take part.
 */
package com.teldera.app.ui.importer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.util.WordCount
import com.teldera.app.util.importer.BackupParser
import com.teldera.app.util.importer.BackupPreviewChapter
import com.teldera.app.util.importer.BookParser
import com.teldera.app.util.importer.ImportBookDraft
import com.teldera.app.util.importer.ImportChapterDraft
import com.teldera.app.util.importer.ImportException
import com.teldera.app.util.importer.LazyContentRef
import com.teldera.app.util.importer.PlanContentLoader
import java.io.File
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 导入流程：解析所选文件 → 预览（勾选、改书名、切换编码）→ 写库。
 * 源文件先复制到缓存目录，章节正文经 [LazyContentRef] 在确认时才读取；重置时删掉这些副本。
 */
class ImportViewModel(
    private val repository: WriterRepository,
    context: Context,
) : ViewModel() {
    /**
     * The application context is kept so that holding it for the ViewModel's lifetime does not
     * keep an Activity alive.
     */
    private val appContext = context.applicationContext
    private val _state = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    val state: StateFlow<ImportUiState> = _state.asStateFlow()
    /**
     * Cached copies made by copyToCache are guarded by synchronized, because copying runs on
     * Dispatchers.IO while deleteCopies can run on the main thread.
     */
    private val copies = mutableListOf<File>()

    /** 解析 [uris] 并进入预览；解析失败进入 Failed。 */
    fun start(uris: List<Uri>, target: ImportTarget) {
        // An empty pick leaves the current state as it is instead of resetting it.
        if (uris.isEmpty()) return
        // Clears any earlier preview and deletes its copies before new ones are made.
        reset()
        _state.value = ImportUiState.Parsing
        viewModelScope.launch {
            // A failed result becomes Failed with its message, or toString when the message is
            // null.
            _state.value = parseForStart(this@ImportViewModel, uris, target).fold(
                onSuccess = { ImportUiState.Preview(it) },
                onFailure = { ImportUiState.Failed(it.message ?: it.toString()) },
            )
        }
    }

    /**
     * Every file is copied first, so all parsers read the cached copy rather than the Uri. An
     * exception from any file ends the whole call, and the copies made so far stay listed in
     * copies.
     */
    suspend fun parseAll(uris: List<Uri>, target: ImportTarget): ImportPlan = withContext(Dispatchers.IO) {
        val names = mutableListOf<String>()
        val books = mutableListOf<PlanBook>()
        val warnings = mutableListOf<String>()
        for (uri in uris) {
            val name = displayName(uri)
            val mime = appContext.contentResolver.getType(uri)
            val file = copyToCache(uri, name)
            names += name
            // The kind is judged from the display name plus the MIME type the resolver reports,
            // which can be null.
            val kind = BookParser.kindOf(name, mime)
            when {
                // Text and Markdown share one builder, and the Markdown flag is true only for
                // MARKDOWN.
                kind == BookParser.FileKind.TXT || kind == BookParser.FileKind.MARKDOWN ->
                    ImportPreviewBuilder.textFile(file, name, kind == BookParser.FileKind.MARKDOWN)
                        .let { books += it.books; warnings += it.warnings }
                // A ZIP is first tested as a backup. Backup chapters get no text now, only a
                // LazyContentRef to their entry in the cached file.
                kind == BookParser.FileKind.ZIP && BackupParser.isBackup(file) -> {
                    val backup = BackupParser.parsePreview(file)
                    warnings += backup.warnings
                    backup.books.forEach { b ->
                        val chapters = b.chapters.map { backupChapter(file, it) }
                        // wordCount sums main chapters only, so chapters of 1200 and 800 words
                        // give 2000 however many related items there are. The backup's id, tags
                        // and timestamps are kept, and every book starts selected.
                        books += PlanBook(
                            title = b.title, chapters = chapters, related = b.related.map { backupChapter(file, it) },
                            wordCount = chapters.sumOf { it.wordCount }, sourceNote = b.sourceNote,
                            warnings = b.warnings, selected = true, id = b.id, tags = b.tags,
                            createdAt = b.createdAt, updatedAt = b.updatedAt,
                        )
                    }
                }
                // Any ZIP that is not a backup goes to the generic archive builder.
                kind == BookParser.FileKind.ZIP ->
                    ImportPreviewBuilder.zipFile(file, name).let { books += it.books; warnings += it.warnings }
                else -> {
                    // Every other kind is parsed in memory from the whole file's bytes, so its
                    // chapters carry inline text and no ids.
                    val batch = BookParser.parse(name, mime, file.readBytes())
                    warnings += batch.warnings
                    batch.books.forEach { b ->
                        val chapters = b.chapters.map { inlineChapter(it) }
                        books += PlanBook(
                            title = b.title, chapters = chapters, related = b.related.map { inlineChapter(it) },
                            wordCount = chapters.sumOf { it.wordCount }, sourceNote = b.sourceNote,
                            warnings = b.warnings, selected = true,
                        )
                    }
                }
            }
        }
        ImportPlan(names, books, warnings, target)
    }

    /** 新建作品用的书稿：选中的章节与全部相关内容读出全文。 */
    suspend fun loadBookDraft(book: PlanBook): ImportBookDraft = withContext(Dispatchers.IO) {
        // One loader serves every chapter and is closed by use even when reading fails. Only
        // selected main chapters are drafted, but all related items are.
        PlanContentLoader().use { loader ->
            ImportBookDraft(
                title = book.title,
                chapters = book.chapters.filter { it.selected }.map { toDraft(it, loader) },
                related = book.related.map { toDraft(it, loader) },
                warnings = book.warnings,
                sourceNote = book.sourceNote,
                id = book.id,
                tags = book.tags,
                createdAt = book.createdAt,
                updatedAt = book.updatedAt,
            )
        }
    }

    /** 追加用：只带标题与正文，id 与排序由目标书重新分配。 */
    fun toAppendDraft(chapter: PlanChapter, loader: PlanContentLoader): ImportChapterDraft =
        ImportChapterDraft(chapter.title, textOf(chapter, loader))

    /**
     * Carries id, sort order, pinned and timestamps from the plan unchanged; inline chapters pass
     * their null or false defaults.
     */
    private fun toDraft(chapter: PlanChapter, loader: PlanContentLoader) = ImportChapterDraft(
        title = chapter.title,
        content = textOf(chapter, loader),
        id = chapter.id,
        sortOrder = chapter.sortOrder,
        pinned = chapter.pinned,
        createdAt = chapter.createdAt,
        updatedAt = chapter.updatedAt,
    )

    /**
     * A chapter with a ref is read in full through the loader. Otherwise, or if the loader yields
     * null, the stored content is used, which is "" for backup chapters.
     */
    private fun textOf(chapter: PlanChapter, loader: PlanContentLoader): String =
        chapter.contentRef?.let { loader.readFull(it) } ?: chapter.content

    /**
     * Edits change only the Preview state through updateBook; an out-of-range index is ignored.
     */
    fun onTitleChange(bookIndex: Int, title: String) =
        updateBook(bookIndex) { it.copy(title = title) }

    fun onToggleBook(bookIndex: Int) = updateBook(bookIndex) { it.copy(selected = !it.selected) }

    /**
     * Only the chapter at chapterIndex flips. An index outside the list changes nothing but still
     * republishes the same plan.
     */
    fun onToggleChapter(bookIndex: Int, chapterIndex: Int) = updateBook(bookIndex) { book ->
        book.copy(chapters = book.chapters.mapIndexed { i, c -> if (i == chapterIndex) c.copy(selected = !c.selected) else c })
    }

    /** 切换 TXT 编码：首项是「自动」，不是编码名，按自动探测重建预览。 */
    fun onEncodingChange(bookIndex: Int, encoding: String) {
        // Ignored unless a preview is showing and the book came from a text source (textSourceFile
        // set).
        val plan = (_state.value as? ImportUiState.Preview)?.plan ?: return
        val book = plan.books.getOrNull(bookIndex) ?: return
        val file = book.textSourceFile ?: return
        viewModelScope.launch {
            val rebuilt = withContext(Dispatchers.IO) {
                // The first option stands for auto-detect and is passed as null; any other name is
                // resolved with Charset.forName.
                rebuildTextPreview(file, book, if (encoding == book.encodingOptions.firstOrNull()) null else Charset.forName(encoding))
            }
            // Only the first rebuilt book replaces the entry. It keeps the user's book-level
            // selected flag, but chapter selections come back fresh. A failure replaces the whole
            // preview with Failed.
            rebuilt.onSuccess { result ->
                result.books.firstOrNull()?.let { fresh -> updateBook(bookIndex) { fresh.copy(selected = it.selected) } }
            }.onFailure { _state.value = ImportUiState.Failed(it.message ?: it.toString()) }
        }
    }

    fun onDismiss() = reset()

    fun onConfirm() {
        // The plan is captured before switching to Importing, so the write uses the preview as it
        // stood at confirm.
        val plan = (_state.value as? ImportUiState.Preview)?.plan ?: return
        _state.value = ImportUiState.Importing
        viewModelScope.launch {
            _state.value = runCatching {
                when (val target = plan.target) {
                    is ImportTarget.Existing -> {
                        // Only books with appendable content for the target kind are drafted. The
                        // count appendToBook returns is shown in Done.
                        val books = plan.books.filter { it.hasAppendableContent(target.kind) }
                        val count = repository.appendToBook(target.bookId, target.kind, appendToExistingBookDrafts(books, target, this@ImportViewModel))
                        ImportUiState.Done(listOf(target.bookId), listOf(target.title), appendedCount = count, targetTitle = target.title)
                    }
                    ImportTarget.NewBook -> {
                        // New books are drafted only from those that pass shouldImport.
                        val result = repository.importBooks(createNewBookDrafts(plan.books.filter { it.shouldImport() }, this@ImportViewModel))
                        ImportUiState.Done(result.bookIds, result.titles, copiedCount = result.copiedCount)
                    }
                }
            }.getOrElse { ImportUiState.Failed(it.message ?: it.toString()) }
            // runCatching turns write errors into Failed, so this cleanup runs after both success
            // and failure.
            deleteCopies()
        }
    }

    /** 回到 Idle 并删掉缓存副本；Done / Failed 关闭时也走这里。 */
    fun reset() {
        _state.value = ImportUiState.Idle
        deleteCopies()
    }

    /**
     * Cached copies are removed when the ViewModel is destroyed without a reset or confirm.
     */
    override fun onCleared() = deleteCopies()

    /**
     * Books are addressed by index into plan.books, so callers must use the preview's current
     * order.
     */
    private fun updateBook(bookIndex: Int, change: (PlanBook) -> PlanBook) {
        val plan = (_state.value as? ImportUiState.Preview)?.plan ?: return
        if (bookIndex !in plan.books.indices) return
        val books = plan.books.mapIndexed { i, b -> if (i == bookIndex) change(b) else b }
        _state.value = ImportUiState.Preview(plan.copy(books = books))
    }

    /**
     * Content stays empty and the text is reached through contentRef; wordCount is taken from the
     * backup preview instead of being counted.
     */
    private fun backupChapter(file: File, c: BackupPreviewChapter) = PlanChapter(
        title = c.title, content = "", wordCount = c.wordCount, selected = true, id = c.id,
        sortOrder = c.sortOrder, pinned = c.pinned, createdAt = c.createdAt, updatedAt = c.updatedAt,
        contentRef = LazyContentRef(file = file, entryName = c.entryName),
    )

    /**
     * The word count is taken from the inline text, since these chapters already hold it.
     */
    private fun inlineChapter(c: ImportChapterDraft) =
        PlanChapter(c.title, c.content, WordCount.count(c.content), selected = true)

    /**
     * Prefers the provider's display name. If the query fails or finds nothing, the last path
     * segment after its last '/' is used, or "" when there is none.
     */
    private fun displayName(uri: Uri): String {
        val queried = runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        return queried ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
    }

    private fun copyToCache(uri: Uri, name: String): File {
        val dir = File(appContext.cacheDir, "import").apply { mkdirs() }
        // A random UUID keeps files picked under the same name apart. The extension follows the
        // display name: "novel.txt" gives "<uuid>.txt", and "README" with no dot gives
        // "<uuid>.bin".
        val file = File(dir, UUID.randomUUID().toString() + "." + name.substringAfterLast('.', "bin"))
        // A provider that returns no stream is reported with the unsupported-file message.
        val input = appContext.contentResolver.openInputStream(uri) ?: throw ImportException(BookParser.unsupportedMessage(name))
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
        // Registering the file lets reset, confirm and onCleared delete it later.
        synchronized(copies) { copies += file }
        return file
    }

    private fun deleteCopies() = synchronized(copies) {
        // Delete results are ignored, and the list is cleared either way.
        copies.forEach { it.delete() }
        copies.clear()
    }
}

/**
 * True when any chapter is selected, or when related items exist even though no chapter is
 * selected.
 */
fun PlanBook.hasSelectedContent(): Boolean {
    return chapters.any { it.selected } || related.isNotEmpty()
}

/**
 * 判断一本书是否需要导入：
 * - 书本身须被选中；
 * - 有选中的章节或有关联内容 → 需要导入；
 * - 已有 id 且没有章节 → 也需要导入。
 */
fun PlanBook.shouldImport(): Boolean {
    // An unselected book never imports. A selected book with an id and no chapters at all still
    // does, even when it has no related items.
    return selected && (hasSelectedContent() || (id != null && chapters.isEmpty()))
}

/**
 * 追加判定：书被选中且至少有一个选中的章节；
 * 没有选中章节时，仅当 targetKind == 0 且 related 非空才算可追加。
 */
fun PlanBook.hasAppendableContent(targetKind: Int): Boolean {
    if (!selected) return false
    if (chapters.any { it.selected }) return true
    return targetKind == ChapterEntity.KIND_CHAPTER && related.isNotEmpty()
}
