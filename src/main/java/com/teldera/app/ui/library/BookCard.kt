/*
 * Turns a BookWithStats into display text and draws it either as a list row (BookCard) or as a
 * grid cell (BookGridCard). Both layouts build the same DisplayBook and share BookInfo for the
 * stats and tag lines. They also share BookCover, which decodes the cover off the main thread and
 * shows a plain tinted box until an image arrives, or when none does.
 */
package com.teldera.app.ui.library

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldera.app.data.db.BookWithStats
import com.teldera.app.ui.common.AppCard
import com.teldera.app.ui.theme.AppCorners
import com.teldera.app.ui.theme.AppSpacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 书架卡片上的文字：章节数、字数（≥1 万按「万字」）、标签与封面路径。 */
internal fun BookWithStats.toDisplayBook(): DisplayBook = DisplayBook(
    title = book.title,
    chapterStats = "$chapterCount 章",
    wordStats = if (totalWords >= 10_000) "%.1f 万字".format(totalWords / 10_000.0) else "$totalWords 字",
    tags = book.tags,
    coverPath = book.coverPath,
)

/** 列表模式的一行：封面缩略图 + 书名 + 统计；[hideInfo] 时只留书名。 */
@Composable
fun BookCard(book: BookWithStats, hideInfo: Boolean, onClick: () -> Unit) {
    // The display text is rebuilt on every recomposition. For example, 12,345 words becomes "1.2
    // 万字" because %.1f of 1.2345 gives 1.2, while 9,999 stays "9999 字".
    val display = book.toDisplayBook()
    AppCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(AppSpacing.md), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 48dp width with a 3:4 ratio makes every thumbnail 64dp tall, so rows line up
            // whatever size the image is.
            BookCover(display.coverPath, Modifier.width(48.dp).aspectRatio(3f / 4f))
            Spacer(Modifier.width(AppSpacing.md))
            // weight(1f) gives the text column only the width left after the cover and spacer,
            // which is what lets the one-line title ellipsize instead of overflowing.
            Column(modifier = Modifier.weight(1f)) {
                Text(display.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!hideInfo) BookInfo(display)
            }
        }
    }
}

/** 网格模式的卡片：上封面、下书名与统计。 */
@Composable
fun BookGridCard(book: BookWithStats, hideInfo: Boolean, onClick: () -> Unit) {
    val display = book.toDisplayBook()
    // clickable comes before padding, so the padded margin around the cell also takes the tap.
    Column(modifier = Modifier.clickable(onClick = onClick).padding(AppSpacing.xs)) {
        // The cover takes the cell's full width and gets its height from the 3:4 ratio, so all
        // covers in a grid row are the same size.
        BookCover(display.coverPath, Modifier.fillMaxWidth().aspectRatio(3f / 4f))
        Spacer(Modifier.height(AppSpacing.xs))
        Text(display.title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (!hideInfo) BookInfo(display)
    }
}

/**
 * Emits its texts with no container of its own, so they stack inside the caller's Column. The tag
 * line is skipped when tags is empty or only whitespace.
 */
@Composable
private fun BookInfo(display: DisplayBook) {
    Text(
        "${display.chapterStats} · ${display.wordStats}",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (display.tags.isNotBlank()) {
        Text(
            display.tags,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 封面图从 coverPath 在 IO 线程解码；没有封面时是一块底色。 */
@Composable
private fun BookCover(path: String?, modifier: Modifier) {
    // produceState starts at null and reruns the block whenever path changes. A null path, or a
    // file decodeFile cannot read, leaves the value null.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = path?.let { withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it)?.asImageBitmap() } }
    }
    // clip is applied before background, so both the backdrop and the cropped image get the small
    // rounded corners.
    Box(modifier.clip(AppCorners.small).background(MaterialTheme.colorScheme.surfaceVariant)) {
        bitmap?.let {
            Image(it, contentDescription = "封面", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}
