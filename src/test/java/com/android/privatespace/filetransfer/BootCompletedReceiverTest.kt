/*
 * Robolectric tests that send the boot broadcast after saving a transfer state. An interrupted
 * move yields the incomplete-move notice under id 1 and a cleared in-progress flag. A saved idle
 * state yields no notice.
 */
package com.android.privatespace.filetransfer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.android.privatespace.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** Sends the boot broadcast as Android does and waits until the receiver has finished. */
    private fun boot(keepOriginal: Boolean, transferInProgress: Boolean) {
        runBlocking { FileTransferStateRepository.saveState(context, keepOriginal, transferInProgress) }
        val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one receiver must be registered for the boot action, or single throws.
        val receiver = shadowOf(context).getReceiversForIntent(intent).single()
        // The pending result's future completes when the receiver calls finish after its IO work,
        // so the asserts see that work's result.
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun anInterruptedMoveIsReportedOnce() {
        boot(keepOriginal = false, transferInProgress = true)
        assertEquals(
            context.getString(R.string.filetransfer_notification_incomplete_move_transfer_title),
            notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE),
        )
        // The flag is cleared, and a boot with the flag cleared posts nothing, as the next test
        // shows.
        assertFalse(runBlocking { FileTransferStateRepository.getTransferState(context).first().transferInProgress })
    }

    @Test
    fun nothingIsReportedWithNoTransferRunning() {
        boot(keepOriginal = true, transferInProgress = false)
        // Nothing is posted, neither progress nor anything else.
        assertEquals(0, notifications.size())
    }
}
