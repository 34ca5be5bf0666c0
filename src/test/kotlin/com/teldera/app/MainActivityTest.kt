/*
 * Robolectric UI tests drive MainActivity through Compose semantics. They cover tab switching,
 * back navigation, creating a book and chapter, picking a cover, the splash trace and the
 * hide-in-recents flag. The rule chain sets the splash preference before the activity rule
 * launches, so every test starts with the splash. newBook is the shared setup: it creates a book
 * with a unique title and waits for the shelf to show it. Screens are captured from the root under
 * native graphics so that pixel colours can be read.
 */
package com.teldera.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.teldera.app.ui.theme.ThemePreferences
import com.teldera.app.util.waitForText
import com.teldera.app.util.PrivacySettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class MainActivityTest {
    /**
     * Not a rule on its own; it runs inside chain, after the preference is set.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    /** The splash trace plays on a fresh launch when ThemePreferences says so: on, for every test here. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = ThemePreferences.setSplashAnimation(true)
    }).around(rule)

    /**
     * A label can match several nodes; the last match in the semantics tree is used.
     */
    private fun tab(label: String) = rule.onAllNodesWithText(label).onLast()

    /** The library's own actions (the database is shared by the tests of one run, so the shelf may hold books). */
    private fun assertLibraryShown() = rule.onNodeWithContentDescription("快捷创建").assertIsDisplayed()

    private fun screenshot(): Bitmap = rule.onRoot().captureToImage().asAndroidBitmap()

    /** A new book from the shelf's 新建; its title is returned once the shelf shows it. */
    private fun newBook(): String {
        rule.onNodeWithContentDescription("新建").performClick()
        // nanoTime modulo 100000 keeps at most five digits, e.g. 1234567890 gives 67890, which
        // keeps titles apart in the shared database.
        val title = "长夜${System.nanoTime() % 100_000}"
        // onNode fails unless exactly one node accepts text input.
        rule.onNode(hasSetTextAction()).performTextInput(title)
        rule.onNodeWithText("创建").performClick()
        rule.waitForText(title)
        return title
    }

    /** The start command (README): the library with its bottom bar, written to target/start-screen.png. */
    @Test
    fun startShowsLibrary() {
        // Four seconds of virtual time let the splash finish before the library is checked.
        rule.mainClock.advanceTimeBy(4_000)
        assertLibraryShown()
        listOf("书架", "统计", "设置").forEach { tab(it).assertIsDisplayed() }
        val file = File("target/start-screen.png").absoluteFile
        file.parentFile?.mkdirs()
        // The file lands relative to the test's working directory; PNG is lossless, so 100 only
        // satisfies the signature.
        file.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start screen: $file")
    }

    @Test
    fun splashTracePlaysThenFades() {
        // The pencil underline crosses the middle of the screen while the trace draws.
        rule.mainClock.autoAdvance = false
        // With auto-advance off, frames move only through advanceTimeBy: 1.5 s lands mid-trace and
        // the next 4 s pass the fade.
        rule.mainClock.advanceTimeBy(1_500)
        val during = screenshot().let { it.getPixel(it.width / 2, it.height / 2) }
        rule.mainClock.advanceTimeBy(4_000)
        val after = screenshot().let { it.getPixel(it.width / 2, it.height / 2) }
        assertNotEquals(during, after)
    }

    @Test
    fun tabsSwitchAndBackPopsOneScreen() {
        tab("设置").performClick()
        rule.onNodeWithText("界面隐私模式").performClick()
        rule.onNodeWithText("在最近任务中隐藏").assertIsDisplayed()
        // While the privacy screen is open, no node shows the shelf tab's label.
        rule.onAllNodesWithText("书架").assertCountEquals(0)
        Espresso.pressBack()
        rule.onNodeWithText("备份与恢复").assertIsDisplayed()
        tab("统计").performClick()
        rule.onNodeWithText("作品数").assertIsDisplayed()
        tab("书架").performClick()
        assertLibraryShown()
    }

    @Test
    fun newBookChapterAndWordsReachShelfAndStats() {
        val title = newBook()
        rule.onNodeWithText(title).performClick()
        // The book screen loads asynchronously, so the test waits up to five seconds for its
        // action.
        rule.waitUntilAtLeastOneExists(hasContentDescription("新建正文"), 5_000)
        rule.onNodeWithContentDescription("新建正文").performClick()
        rule.onAllNodesWithText("创建").onFirst().performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("正文"), 5_000)
        rule.onNodeWithContentDescription("正文").performTextInput("今夜无风，月照长河")
        // Back from the editor saves at once; back again is the shelf.
        Espresso.pressBack()
        Espresso.pressBack()
        // Eight Han characters and one comma are typed, and 8 words are expected, so the comma
        // does not count.
        rule.waitForText("8 字", substring = true)
        tab("统计").performClick()
        rule.waitForText(title)
    }

    /** The cover is decoded under the start command's NATIVE graphics, and the shelf goes on drawing. */
    @Test
    fun coverFromPickerIsDrawnOnShelf() {
        val title = newBook()
        val png = File(rule.activity.cacheDir, "cover.png")
        png.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("设置封面").performClick()
        rule.onAllNodesWithText(title).onLast().performClick()
        rule.waitForIdle()
        // Robolectric records the picker launch instead of running it; the result is delivered by
        // hand with the PNG's file Uri.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("封面").fetchSemanticsNodes().isNotEmpty() }
        val cover = rule.onAllNodesWithContentDescription("封面").onFirst().captureToImage().asAndroidBitmap()
        val middle = cover.getPixel(cover.width / 2, cover.height / 2)
        // The centre pixel must be strongly red with little green or blue, allowing for scaling of
        // the 8×8 image.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 50 && Color.blue(middle) < 50)
        assertLibraryShown()
    }

    @Test
    fun hideInRecentsSetsAndClearsSecureFlag() {
        // Masks the window flags to FLAG_SECURE, which gives the flag's value when set and 0 when
        // clear.
        fun secure() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE
        PrivacySettings.setHideInRecents(true)
        // Lets the activity react to the preference before the window flags are read.
        rule.waitForIdle()
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure())
        PrivacySettings.setHideInRecents(false)
        rule.waitForIdle()
        assertEquals(0, secure())
    }
}
