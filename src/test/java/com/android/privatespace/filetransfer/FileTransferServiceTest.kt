/*
 * Robolectric tests that start FileTransferService with the extras the activity sends. They check
 * the outcome in Downloads, the source folder, the final notice, the saved state and the stats
 * log. A copy keeps its sources, and a move deletes them and reports a file that cannot be opened.
 * A copy followed at once by a move leaves the copied file in place.
 */
package com.android.privatespace.filetransfer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.android.privatespace.R
import com.android.privatespace.TestFiles
import com.android.privatespace.waitFor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatsLog

@RunWith(RobolectricTestRunner::class)
class FileTransferServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun intent(uris: List<Uri>, keepOriginal: Boolean) = Intent(context, FileTransferService::class.java)
        .putParcelableArrayListExtra("source_uris_extra", ArrayList(uris))
        .putExtra("keep_original_extra", keepOriginal)

    /** Starts the service as the activity does and returns the notice it leaves when done. */
    private fun transfer(uris: List<Uri>, keepOriginal: Boolean): String {
        // Uses start id 1 with no flags, like a single start from the activity.
        Robolectric.buildService(FileTransferService::class.java, intent(uris, keepOriginal)).create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Progress notices are ongoing and the completion notice is not, so the first non-ongoing
        // notice under id 1 marks the end of the transfer.
        waitFor { notifications.getNotification(1)?.let { it.flags and Notification.FLAG_ONGOING_EVENT == 0 } == true }
        assertFalse(runBlocking { FileTransferStateRepository.getTransferState(context).first().transferInProgress })
        // One transfer writes one stats event.
        assertEquals(1, ShadowStatsLog.getStatsEvents().size)
        return notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE)!!
    }

    @Test
    fun copyLandsTheFilesInDownloads() {
        val uris = listOf(TestFiles.add("a.txt", "alpha".toByteArray()), TestFiles.add("b.txt", "beta".toByteArray()))
        val notice = transfer(uris, keepOriginal = true)
        assertEquals(context.getString(R.string.filetransfer_notification_copy_complete_title), notice)
        assertEquals("alpha", File(downloads, "a.txt").readText())
        assertEquals("beta", File(downloads, "b.txt").readText())
        assertTrue(TestFiles.file(uris[0]).exists())
    }

    @Test
    fun moveDeletesTheSourcesAndReportsUnreadableFiles() {
        val moved = TestFiles.add("c.txt", "gamma".toByteArray())
        // missing.txt has no file. Its query still answers with size 0, but opening it fails, so
        // it counts as failed to copy and the move is only partial.
        val notice = transfer(listOf(moved, Uri.parse("content://files/missing.txt")), keepOriginal = false)
        assertEquals(context.getString(R.string.filetransfer_notification_partial_move_error_title), notice)
        assertEquals("gamma", File(downloads, "c.txt").readText())
        assertFalse(TestFiles.file(moved).exists())
    }

    @Test
    fun aCopyStartedJustBeforeAMoveKeepsItsOriginal() {
        val copied = TestFiles.add("d.txt")
        val scope = CoroutineScope(Dispatchers.Main)
        // The service is built with the test's scope, so the test can wait below for the jobs
        // launched in it.
        val service = FileTransferService(scope)
        ServiceController.of(service, null).create()
        service.onStartCommand(intent(listOf(copied), true), 0, 1)
        // No looper run separates the two starts.
        service.onStartCommand(intent(listOf(TestFiles.add("e.txt")), false), 0, 2)
        // Done when the scope's job has no child jobs left.
        waitFor { scope.coroutineContext.job.children.none() }
        assertTrue(TestFiles.file(copied).exists())
    }
}
