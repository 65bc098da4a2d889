/*
 * Robolectric tests that launch the activity, answer its document picker and check what follows. A
 * Move tap on another user's files starts FileTransferService with the move flag. A same-user pick
 * ends the flow with a toast.
 */
package com.android.privatespace

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.android.privatespace.filetransfer.FileTransferService
import com.android.privatespace.filetransfer.FileTransferStateRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrivateSpaceActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Launches the app with no transfer running and answers its document picker with [picked]. */
    private fun pick(picked: Intent): PrivateSpaceActivity {
        // A saved state with no transfer running lets the flow reach the picker rather than the
        // in-progress dialog.
        runBlocking { FileTransferStateRepository.saveState(context, true, false) }
        val activity = Robolectric.buildActivity(PrivateSpaceActivity::class.java).setup().get()
        var picker: Intent? = null
        // The picker is started from a main-scope collector, so the main looper has to run before
        // it shows up.
        waitFor { picker = shadowOf(activity).nextStartedActivityForResult?.intent; picker != null }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker!!.action)
        // Delivers the answer to onActivityResult, with the given intent as its data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        return activity
    }

    @Test
    fun movesPickedFilesOfAnotherUser() {
        val uris = listOf(Uri.parse("content://10@files/a"), Uri.parse("content://10@files/b"))
        // Two items go into clipData, as a multiple pick returns them, and both carry user info
        // 10.
        val clip = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        val activity = pick(Intent().apply { clipData = clip })
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog handles the click through posted messages, so the looper must run before the
        // service start is visible.
        shadowOf(Looper.getMainLooper()).idle()

        val service = shadowOf(activity).nextStartedService
        assertEquals(FileTransferService::class.java.name, service.component!!.className)
        assertEquals(uris, service.getParcelableArrayListExtra("source_uris_extra", Uri::class.java))
        assertFalse(service.getBooleanExtra("keep_original_extra", true))
        // The dialog's dismissal after the click ends the flow.
        waitFor { activity.isFinishing }
    }

    @Test
    fun refusesFilesOfTheSameUser() {
        val activity = pick(Intent().setData(Uri.parse("content://files/a")))
        waitFor { activity.isFinishing }
        assertEquals(context.getString(R.string.cannot_transfer_from_same_user_toast), ShadowToast.getTextOfLatestToast())
    }
}
