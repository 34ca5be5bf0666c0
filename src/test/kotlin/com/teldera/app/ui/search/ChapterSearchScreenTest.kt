/*
 * Seeds one book with a kind 0 chapter holding text and a kind 1 chapter, then searches through
 * the screen's field and 搜索 button. The first search expects both hits, the matching text with its
 * count, and the kind 1 hit labelled 相关. Tapping a hit must pass that chapter's id to
 * onChapterClick. A search with no hits must show the empty message and clear the earlier results.
 */
package com.teldera.app.ui.search

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.teldera.app.util.TestRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChapterSearchScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun searchShowsHitsOpensOneAndSaysWhenNothingMatches() {
        val repo = TestRepo(ApplicationProvider.getApplicationContext()).repo
        val opened = mutableListOf<String>()
        val (bookId, noteId) = runBlocking {
            val book = repo.createBook("长夜")
            // The count of 5 is the character length of 夜里下着雨, and it is shown as 5 字.
            repo.saveChapter(repo.createChapter(book, "第一章", 0).id, "夜里下着雨", 5)
            book to repo.createChapter(book, "雨夜笔记", 1).id
        }
        rule.setContent { ChapterSearchScreen(repo, bookId, onBack = {}, onChapterClick = { opened += it }) }

        rule.onNode(hasSetTextAction()).performTextReplacement("雨")
        rule.onNodeWithText("搜索").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("雨夜笔记").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("第一章").assertExists()
        rule.onNodeWithText("夜里下着雨").assertExists()
        rule.onNodeWithText("5 字").assertExists()
        rule.onNodeWithText("相关").assertExists()
        rule.onNodeWithText("雨夜笔记").performClick()
        // Only the tapped hit's id is passed, once.
        assertEquals(listOf(noteId), opened)

        rule.onNode(hasSetTextAction()).performTextReplacement("晴天")
        rule.onNodeWithText("搜索").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("没有找到「晴天」").fetchSemanticsNodes().isNotEmpty() }
        // Results from the previous query must not remain on screen.
        rule.onNodeWithText("第一章").assertDoesNotExist()
    }
}
