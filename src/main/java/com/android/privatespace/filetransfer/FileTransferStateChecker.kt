package com.android.privatespace.filetransfer

import android.content.Context
import com.android.privatespace.R
import kotlinx.coroutines.flow.first

/**
 * Class responsible for checking file transfer state on phone boot, and notifying user if there was
 * an interrupted file transfer.
 */
class FileTransferStateChecker(
    private val notificationsHelper: NotificationsHelper,
    private val fileTransferStateRepository: FileTransferStateRepository,
) {

  /** Checks whether file transfer was interrupted and notifies user about it. */
  suspend fun postBootTransferStateCheck(context: Context) {
    // Reads only the currently stored state, then stops collecting.
    val transferState = fileTransferStateRepository.getTransferState(context).first()

    // Only a transfer still marked in progress, one that never reached its final save, is
    // reported.
    if(!transferState.transferInProgress)
      return

      // Progress updates are disabled under the lock so they cannot overwrite this notice, which
      // reuses the progress notification id.
      synchronized(notificationsHelper.notificationUpdateLock) {
        notificationsHelper.canUpdateProgressNotification = false
        // The wording follows the copy or move mode saved with the interrupted transfer.
        val title =
          notificationsHelper.context.resources.getString(
              if (transferState.keepOriginal) R.string.filetransfer_notification_incomplete_copy_transfer_title
              else R.string.filetransfer_notification_incomplete_move_transfer_title
          )
        val message =
          notificationsHelper.context.resources.getString(
              if (transferState.keepOriginal) R.string.filetransfer_notification_incomplete_copy_transfer_message
              else R.string.filetransfer_notification_incomplete_move_transfer_message
          )
        val notification =
          NotificationsHelper.baseNotificationBuilder(title, message, notificationsHelper.context).build()
        notificationsHelper.notificationManager.notify(notificationsHelper.notificationId, notification)
      }
      // Reset the state to avoid posting another notification for the same failure.
      fileTransferStateRepository.saveState(context, transferState.keepOriginal, false)
  }
}
