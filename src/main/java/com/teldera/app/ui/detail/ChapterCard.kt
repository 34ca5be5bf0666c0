package com.teldera.app.ui.detail

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.teldera.app.data.db.entity.ChapterEntity
import com.teldera.app.ui.common.AppCard

/** 章节 / 相关条目卡片：点按打开，长按弹出菜单。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChapterCard(
    chapter: ChapterEntity,
    showMenu: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onDismissMenu: () -> Unit,
    menuActions: ChapterMenuActions
) {
    Box {
        AppCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    chapter.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${chapter.wordCount} 字",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        DropdownMenu(expanded = showMenu, onDismissRequest = onDismissMenu) {
            DropdownMenuItem(
                text = { Text(if (chapter.pinned) "取消置顶" else "置顶") },
                onClick = { menuActions.onTogglePin(chapter) }
            )
            DropdownMenuItem(
                text = { Text(if (chapter.kind == ChapterEntity.KIND_CHAPTER) "移到相关" else "移到正文") },
                onClick = { menuActions.onMove(chapter) }
            )
            DropdownMenuItem(text = renameText, onClick = { menuActions.onRename(chapter) })
            DropdownMenuItem(text = sortText, onClick = menuActions.onSort)
            DropdownMenuItem(text = exportText, onClick = { menuActions.onExport(chapter) })
            DropdownMenuItem(text = deleteText, onClick = { menuActions.onDelete(chapter) })
        }
    }
}
