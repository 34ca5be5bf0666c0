/*
 * Shows the books as a scrollable list of fixed-height rows that the user reorders by
 * long-pressing a row's drag handle and dragging it up or down. The list comes from the view
 * model's books flow. While a drag runs, the handler reads the newest list through an
 * updated-state holder. Each time the finger passes half a row height, it asks the view model to
 * move the row one place and takes one row height off the running offset, so the row stays under
 * the finger. startDrag is called when a drag begins and finishDrag when it ends or is cancelled,
 * so every move call falls between the two.
 */
package com.teldera.app.ui.sort

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldera.app.data.WriterRepository
import com.teldera.app.ui.common.AppIcons
import com.teldera.app.ui.common.WriterTopAppBar

/**
 * 书库排序：长按每行右侧手柄上下拖动调整顺序。
 */
@Composable
fun LibrarySortScreen(
    repository: WriterRepository,
    onBack: () -> Unit,
    viewModel: LibrarySortViewModel = viewModel { LibrarySortViewModel(repository) },
) {
    // Collected with lifecycle awareness, so the list stops updating while the screen is below the
    // started state.
    val books by viewModel.books.collectAsStateWithLifecycle()
    // Holds the id of the book being dragged, or null when no drag is active. It is compared by id
    // rather than index because the dragged row's index changes with each move.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // 拖动过程中手指的累计纵向偏移（已扣除已发生的换位行高），用来画对齐。
    var dragDelta by remember { mutableStateOf(0f) }
    // Every row has this fixed height, so one swap always matches the same distance. It is
    // converted to pixels because drag offsets arrive in pixels: at density 2.0, 56dp is 112px,
    // and a swap fires after 56px of travel.
    val rowHeight = 56.dp
    val rowHeightPx = with(LocalDensity.current) { rowHeight.toPx() }
    // The gesture block is keyed only by id and keeps running while the list changes. It reads the
    // list through this holder so it sees the order after each move rather than the list from when
    // the gesture began.
    val currentBooks = rememberUpdatedState(books)

    Scaffold(
        topBar = {
            WriterTopAppBar(
                title = { Text("书库排序") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Text(
                text = "按住右侧手柄上下拖动，松手后自动保存",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
            // When there are no books, a centered placeholder fills the space below the hint
            // instead of the list.
            if (books.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        "书架还是空的",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Every row is composed at once inside a plain vertical scroll, and weight(1f)
                // makes the list take all the height left under the hint text.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                ) {
                    books.forEach { stats ->
                        val id = stats.book.id
                        // Keying by book id ties each row's state, including its running
                        // pointerInput gesture, to the book rather than its slot. A move then
                        // reorders rows without handing the live drag to whichever book lands in
                        // that position.
                        key(id) {
                            val isDragging = id == draggingId
                            // The dragged row is offset through graphicsLayer, which shifts only
                            // its drawing and not its layout, so the other rows keep their slots.
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(rowHeight)
                                        // 拖动行画在其他行之上。
                                        .zIndex(if (isDragging) 1f else 0f)
                                        .background(
                                            if (isDragging) {
                                                MaterialTheme.colorScheme.surfaceVariant
                                            } else {
                                                MaterialTheme.colorScheme.surface
                                            },
                                        )
                                        .graphicsLayer { translationY = if (isDragging) dragDelta else 0f }
                                        .padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The title takes the remaining width so the handle always sits at
                                // the right edge, and long titles are cut to one ellipsized line.
                                Text(
                                    text = stats.book.title,
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Only the handle listens for the drag, and it starts only after a
                                // long press. A touch that moves before the press completes is not
                                // taken as a drag.
                                Icon(
                                    painter = painterResource(AppIcons.dragHandle),
                                    contentDescription = "拖动排序",
                                    tint = MaterialTheme.colorScheme.outline,
                                    modifier =
                                        Modifier
                                            .padding(start = 16.dp)
                                            .pointerInput(id) {
                                                // End and cancel do the same work: they clear the
                                                // dragged id and offset and call finishDrag, so an
                                                // interrupted gesture is handled like a release.
                                                detectDragGesturesAfterLongPress(
                                                    onDragStart = {
                                                        draggingId = id
                                                        dragDelta = 0f
                                                        viewModel.startDrag()
                                                    },
                                                    onDragEnd = {
                                                        draggingId = null
                                                        dragDelta = 0f
                                                        viewModel.finishDrag()
                                                    },
                                                    onDragCancel = {
                                                        draggingId = null
                                                        dragDelta = 0f
                                                        viewModel.finishDrag()
                                                    },
                                                    onDrag = { change, offset ->
                                                        change.consume()
                                                        dragDelta += offset.y
                                                        val index = currentBooks.value.indexOfFirst { it.book.id == id }
                                                        if (index < 0) return@detectDragGesturesAfterLongPress
                                                        if (dragDelta > rowHeightPx / 2 && index < currentBooks.value.lastIndex) {
                                                            // With 112px rows, dragging down 60px passes the
                                                            // 56px threshold. The row moves one slot down and
                                                            // the offset becomes -52, so the row is drawn 52px
                                                            // above its new slot, where the finger still is. The
                                                            // last row never moves down, so its offset just
                                                            // keeps growing and it follows the finger past the
                                                            // end.
                                                            viewModel.move(index, index + 1)
                                                            dragDelta -= rowHeightPx
                                                        } else if (dragDelta < -rowHeightPx / 2 && index > 0) {
                                                            // This mirrors the downward case. The first row
                                                            // can't move up, and if the book is missing from the
                                                            // list the drag step is skipped.
                                                            viewModel.move(index, index - 1)
                                                            dragDelta += rowHeightPx
                                                        }
                                                    },
                                                )
                                            },
                                )
                            }
                            // The divider sits inside the keyed block, so it belongs to its row
                            // and is reordered with it, although only the row itself is drawn
                            // offset during a drag.
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                }
            }
        }
    }
}
