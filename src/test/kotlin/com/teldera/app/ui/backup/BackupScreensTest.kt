/*
 * Robolectric Compose tests drive the backup screen and the history screen it opens, against a
 * repository from TestRepo and a BackupStore on the app context. Before each test, two books with
 * one chapter each are seeded, so every snapshot counts two books. A test takes a snapshot either
 * directly through SnapshotCreator or by tapping the screen's button, then waits for status text
 * before it asserts. Some tests delete one content blob from the store to damage a snapshot, then
 * check how verification and restore report the gap. Auto backup is checked against WorkManager's
 * test instance. ZIP export is checked against the cache directory, the started share activity and
 * a registered MediaStore output stream.
 */
package com.teldera.app.ui.backup

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldera.app.util.Hashes
import com.teldera.app.util.backup.BackupSettings
import com.teldera.app.util.backup.BackupStore
import com.teldera.app.util.backup.BackupWorker
import com.teldera.app.util.backup.SnapshotCreator
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.teldera.app.util.resetFileProviderRoots
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.teldera.app.util.TestRepo

@RunWith(RobolectricTestRunner::class)
class BackupScreensTest {
    /**
     * The Compose rule hosts the screens in a ComponentActivity. Its activity is also where
     * Robolectric records started intents, such as the share chooser.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val testRepo = TestRepo(context)
    private val db = testRepo.db
    private val repo = testRepo.repo
    /**
     * The tests' own handle on backup storage. It lists snapshots and finds a blob file by content
     * hash, separately from anything the screens show.
     */
    private val store = BackupStore(context)
    /**
     * Id of the first seeded book, kept so the restore test can delete that book and then check
     * that it comes back under the same id.
     */
    private lateinit var firstBook: String

    /**
     * Runs before each test. The first book's four-character body is unique, so restore and verify
     * tests can find its blob by SHA-256 and delete it. The second book's id is not kept.
     */
    @Before fun twoBooks() = runBlocking {
        resetFileProviderRoots()
        firstBook = repo.createBook("甲书")
        repo.saveChapter(repo.createChapter(firstBook, "一").id, "独有正文", 4)
        repo.saveChapter(repo.createChapter(repo.createBook("乙书"), "一").id, "乙的正文", 4)
    }

    /**
     * Makes a manual snapshot synchronously and returns its info. Tests compare its createdAt and
     * chapterCount with the rendered text.
     */
    private fun snapshot() = runBlocking { SnapshotCreator(repo, store).create(BackupStore.TRIGGER_MANUAL) }

    /**
     * Polls for up to 10 seconds until some node contains the text as a substring. If the text
     * never appears, the wait fails the test after the timeout.
     */
    private fun await(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches the text only inside a dialog, so a dialog button is told apart from a screen button
     * with the same label.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The backup screen, and the history screen it opens. */
    private fun showBackup() = rule.setContent {
        // The flag is local Compose state: onHistory sets it and the history screen's onBack
        // clears it, so a single setContent covers both screens.
        var history by remember { mutableStateOf(false) }
        if (history) BackupHistoryScreen(repo, onBack = { history = false })
        else BackupScreen(repo, onBack = {}, onHistory = { history = true })
    }

    @Test fun statusShowsLastSnapshotAndCount() {
        val info = snapshot()
        showBackup()
        await("本地快照 1 份")
        rule.onNodeWithText("${formatBackupTime(info.createdAt)} · 本地快照").assertExists()
    }

    /**
     * The count starts at 0 and grows to 1 after the button is tapped. The snapshot counts the two
     * seeded books, and the history row shows its trigger label, book count and chapter count.
     */
    @Test fun createSnapshotGrowsCountAndHistoryListsIt() {
        showBackup()
        // The count reads 0 while the screen is still loading, so wait for the loaded status.
        await("还没有备份")
        rule.onNodeWithText("本地快照 0 份").assertExists()
        rule.onNodeWithText("生成快照").performClick()
        await("本地快照 1 份")
        // single() fails the test if the button made no snapshot or more than one.
        val info = store.list().single()
        assertEquals(2, info.bookCount)
        rule.onNodeWithText("备份历史").performClick()
        await("手动 · 2 本书 · ${info.chapterCount} 条内容")
        rule.onNodeWithText(formatBackupTime(info.createdAt)).assertExists()
    }

    @Test fun autoBackupSwitchIsKeptAndSchedulesOrCancels() {
        // The test WorkManager must exist before the screen is shown, so that any scheduling done
        // by the switch lands in it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Reads, at call time, the states of all work tagged with BackupWorker's class name.
        val work = { WorkManager.getInstance(context).getWorkInfosByTag(BackupWorker::class.java.name).get().map { it.state } }
        showBackup()
        await("本地快照 0 份")
        // onNode needs exactly one toggleable node, so the auto-backup switch must be the only one
        // on the screen.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertTrue(BackupSettings.isAutoEnabled(context))
        // No backup has been made yet, so a catch-up run is due at once.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work())
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertFalse(BackupSettings.isAutoEnabled(context))
        // Turning the switch off leaves the earlier request in the CANCELLED state rather than
        // removing it.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work())
    }

    /**
     * Runs three ZIP outcomes in order: cancel, share, then save to Downloads. Each one starts
     * from a fresh tap on the ZIP button.
     */
    @Test fun zipBackupIsCancelledSharedOrSaved() {
        // Lists .zip files under cacheDir/exports at call time. Opening the dialog leaves one
        // temporary zip there, and cancelling must delete it.
        val cache = { File(context.cacheDir, "exports").walk().filter { it.isFile && it.name.endsWith(".zip") }.toList() }
        showBackup()
        await("本地快照 0 份")
        rule.onNodeWithText("ZIP 备份").performScrollTo().performClick()
        await("不保存 ZIP，发送到哪儿？")
        rule.onNodeWithText("2 本书", substring = true).assertExists()
        assertEquals(1, cache().size)
        inDialog("取消").performClick()
        rule.waitForIdle()
        assertEquals("已取消保存，临时备份文件已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(cache().isEmpty())

        rule.onNodeWithText("ZIP 备份").performScrollTo().performClick()
        await("不保存 ZIP，发送到哪儿？")
        rule.onNodeWithText("分享到钉钉 / 邮箱 / 网盘 / 微信…").performClick()
        rule.waitForIdle()
        // Sharing starts an activity that Robolectric captures, and it also closes the dialog.
        assertNotNull(shadowOf(rule.activity).nextStartedActivity)
        rule.onNodeWithText("不保存 ZIP，发送到哪儿？").assertDoesNotExist()

        rule.onNodeWithText("ZIP 备份").performScrollTo().performClick()
        await("不保存 ZIP，发送到哪儿？")
        // Robolectric has no media provider: the first insert gets id 1, and its stream is caught here.
        val written = ByteArrayOutputStream()
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The saved zip's bytes land in the written buffer, so the test can check that something
        // was written.
        shadowOf(context.contentResolver).registerOutputStream(Uri.withAppendedPath(downloads, "1"), written)
        rule.onNodeWithText("保存到本地（下载/写作自我备份）").performClick()
        await("本地 ZIP 备份完成")
        assertTrue(BackupSettings.lastZipSavedAt(context) > 0 && written.size() > 0)
        inDialog("完成").performClick()
        // The location entry opens something that offers to copy the path.
        rule.onNodeWithText("ZIP 备份文件位置").performScrollTo().performClick()
        await("复制路径")
    }

    /**
     * Deleting the first book's blob makes the snapshot one file short. Verify then reports one
     * missing file, and deleting the snapshot leaves the history empty.
     */
    @Test fun historyVerifiesAndDeletes() {
        val info = snapshot()
        // blobFile is looked up by the SHA-256 of the text. assertTrue on delete also proves the
        // blob existed.
        val blob = store.blobFile(Hashes.sha256("独有正文"))
        assertTrue(blob.delete())
        showBackup()
        await("本地快照 1 份")
        rule.onNodeWithText("备份历史").performClick()
        await(formatBackupTime(info.createdAt))
        rule.onNodeWithText("校验").performClick()
        await("快照已损坏")
        rule.onNodeWithText("缺少 1 个", substring = true).assertExists()
        inDialog("知道了").performClick()
        rule.onNodeWithText("删除").performClick()
        // The row's delete button only asks; this dialog button confirms the deletion.
        inDialog("删除").performClick()
        await("还没有快照")
        assertTrue(store.list().isEmpty())
    }

    /**
     * The snapshot holds both books, then loses the first book's blob, and then the first book is
     * deleted from the repository. Restore brings the first book back under its own id. The second
     * book still exists, so it is restored as a copy. The toast counts 2 restored, 1 of them as a
     * copy.
     */
    @Test fun restoreBringsBooksBackAndShowsWarnings() {
        snapshot()
        assertTrue(store.blobFile(Hashes.sha256("独有正文")).delete())
        runBlocking { repo.deleteBook(firstBook) }
        rule.setContent { BackupHistoryScreen(repo, onBack = {}) }
        await("手动 · 2 本书")
        // Excludes dialog nodes, so the row's restore button is tapped first; the dialog's button
        // then confirms.
        rule.onNode(hasText("恢复") and !hasAnyAncestor(isDialog())).performClick()
        inDialog("恢复").performClick()
        await("恢复完成，但有内容被跳过")
        rule.onNodeWithText("有 1 个内容文件缺失", substring = true).assertExists()
        assertEquals("已恢复 2 本（1 本作为副本），有内容被跳过", ShadowToast.getTextOfLatestToast())
        inDialog("知道了").performClick()
        rule.onNodeWithText("恢复完成，但有内容被跳过").assertDoesNotExist()
        // Sorted so the check does not depend on the order observeBooks returns.
        val titles = runBlocking { repo.observeBooks().first().map { it.book.title } }.sorted()
        assertEquals(listOf("乙书", "乙书（副本）", "甲书"), titles)
        assertTrue(runBlocking { repo.book(firstBook) } != null)
    }
}
