/*
 * Shows the chapters of one book, filtered by kind, as fixed-height rows that the user reorders by
 * long-pressing a row's handle and dragging it. Rows come from the view model's chapters flow,
 * while the dragged row's id and pixel offset live in local state. Each time the offset passes
 * half a row height, the screen calls the view model's move to swap the row with its neighbour and
 * takes a row height off the offset. Every drag is bracketed by startDrag on start and finishDrag
 * on end or cancel.
 */
package com.teldera.app.ui.sort

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.teldera.app.data.WriterRepository
import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.WriterTopAppBar

@Composable
fun ChapterSortScreen(
    repository: WriterRepository,
    bookId: String,
    kind: Int,
    onBack: () -> Unit,
    viewModel: ChapterSortViewModel = viewModel(key = "sort-$bookId-$kind") {
        ChapterSortViewModel(repository, bookId, kind)
    },
) {
    val chapters by viewModel.chapters.collectAsStateWithLifecycle()
    // A null value means no drag is active, and at most one row is dragged at a time.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // Pixel distance between where the dragged row is drawn and its layout slot. It is reset to
    // zero on start, end and cancel, and shifted by one row height on each swap.
    var dragDelta by remember { mutableStateOf(0f) }
    val density = LocalDensity.current
    // This value has to match the 56.dp row height below, because both the swap threshold and the
    // offset correction after a swap use it.
    val rowHeightPx = with(density) { 56.dp.toPx() }
    // The pointerInput block is keyed only on chapter.id, so it is not restarted when the order
    // changes. Reading this value inside onDrag gives the list as it stands at that moment, after
    // earlier swaps.
    val currentChapters by rememberUpdatedState(chapters)

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = { Text(if (kind == ChapterEntity.KIND_CHAPTER) "章节排序" else "相关排序") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(painterResource(AppIcons.back), "返回") } },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "按住右侧手柄上下拖动，松手后自动保存",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The weight gives the list all the height left below the hint, and the list scrolls
            // inside it. Every row is composed, not only the visible ones.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                chapters.forEach { chapter ->
                    key(chapter.id) {
                        val dragging = chapter.id == draggingId
                        // The raised z-index keeps the dragged row above its neighbours. The
                        // translation only changes where it is drawn, not its layout slot; the
                        // background is drawn inside it, so the highlight moves with the row.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                                .zIndex(if (dragging) 1f else 0f)
                                .graphicsLayer { translationY = if (dragging) dragDelta else 0f }
                                .background(
                                    if (dragging) MaterialTheme.colorScheme.surfaceVariant
                                    else MaterialTheme.colorScheme.surface,
                                )
                                .padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                chapter.title,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text("${chapter.wordCount} 字", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            Icon(
                                painterResource(AppIcons.dragHandle),
                                contentDescription = "拖动排序",
                                modifier = Modifier.padding(start = 16.dp).pointerInput(chapter.id) {
                                    // The gesture starts only after a long press on the handle, so
                                    // a short touch on it does not begin a drag.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            draggingId = chapter.id
                                            dragDelta = 0f
                                            viewModel.startDrag()
                                        },
                                        onDragEnd = { draggingId = null; dragDelta = 0f; viewModel.finishDrag() },
                                        onDragCancel = { draggingId = null; dragDelta = 0f; viewModel.finishDrag() },
                                        onDrag = { change, offset ->
                                            change.consume()
                                            dragDelta += offset.y
                                            val currentIndex = currentChapters.indexOfFirst { it.id == chapter.id }
                                            if (currentIndex < 0) return@detectDragGesturesAfterLongPress
                                            // Swap with the neighbour once dragged past half a row height
                                            if (dragDelta > rowHeightPx / 2f && currentIndex < currentChapters.lastIndex) {
                                                viewModel.move(currentIndex, currentIndex + 1)
                                                dragDelta -= rowHeightPx
                                            } else if (dragDelta < -rowHeightPx / 2f && currentIndex > 0) {
                                                viewModel.move(currentIndex, currentIndex - 1)
                                                dragDelta += rowHeightPx
                                            }
                                        },
                                    )
                                },
                                tint = MaterialTheme.colorScheme.outline,
                            )
                        }
                        // The divider sits inside the keyed block, so it is composed along with
                        // its chapter's row.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
    }
}
