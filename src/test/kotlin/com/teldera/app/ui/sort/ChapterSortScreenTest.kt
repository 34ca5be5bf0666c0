/*
 * Tests drag-and-drop on the chapter sort screen with native graphics, so captured screenshots
 * contain real pixels. Three chapters are seeded, and the first row's handle is long-pressed and
 * dragged part of the way. The test checks that the highlight colour is drawn over the next row,
 * then finishes the drag and polls the repository until the saved order has 甲 and 乙 swapped.
 */
package com.teldera.app.ui.sort

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.TestRepo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ChapterSortScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun draggingARowSavesTheNewOrder() {
        val repo = TestRepo(ApplicationProvider.getApplicationContext()).repo
        val bookId = runBlocking {
            repo.createBook("长夜").also { id -> listOf("甲", "乙", "丙").forEach { repo.createChapter(id, it, 0) } }
        }
        // The highlight colour is read during composition from the theme's surfaceVariant, the
        // colour the test expects under a dragged row.
        var highlight = 0
        rule.setContent {
            highlight = MaterialTheme.colorScheme.surfaceVariant.toArgb()
            ChapterSortScreen(repo, bookId, kind = 0, onBack = {})
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("丙").fetchSemanticsNodes().isNotEmpty() }

        // This treats each row as 56 dp, converted to pixels for the current density.
        val row = with(rule.density) { 56.dp.toPx() }
        val handle = rule.onAllNodesWithContentDescription("拖动排序")[0]
        // The top of the first row is the handle's centre minus half a row.
        val top = handle.fetchSemanticsNode().boundsInRoot.center.y - row / 2
        handle.performTouchInput {
            down(center)
            // The event time goes 100 ms past the long-press timeout so the drag is armed.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // The dragged row now spans top+0.4·row to top+1.4·row, and the next row spans top+row
            // to top+2·row. The pixel at top+1.2·row therefore lies in both, and it should show
            // the highlight.
            moveBy(Offset(0f, row * 0.4f))
        }
        // The highlight moves with the dragged row, over the top of the next one.
        val screen = rule.onRoot().captureToImage().asAndroidBitmap()
        assertEquals(highlight, screen.getPixel(screen.width / 2, (top + row * 1.2f).toInt()))
        handle.performTouchInput {
            // Four more moves of 0.2 rows make 1.2 rows in total, past one full row, so 甲 should
            // land below 乙.
            repeat(4) { moveBy(Offset(0f, row * 0.2f)) }
            up()
        }
        // The order is saved asynchronously, so the repository is polled until the new order
        // appears.
        rule.waitUntil(5_000) {
            runBlocking { repo.observeChapters(bookId, 0).first().map { it.title } } == listOf("乙", "甲", "丙")
        }
    }
}
