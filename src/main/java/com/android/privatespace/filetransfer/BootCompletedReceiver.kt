/*
 * Checks after each boot whether a transfer was interrupted, handing the work to
 * FileTransferStateChecker on an IO coroutine.
 */
package com.android.privatespace.filetransfer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reports a transfer that the restart interrupted. */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the broadcast open past onReceive. The finish call in the finally block
        // closes it even when the check throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FileTransferStateChecker(NotificationsHelper(context), FileTransferStateRepository)
                    .postBootTransferStateCheck(context)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
