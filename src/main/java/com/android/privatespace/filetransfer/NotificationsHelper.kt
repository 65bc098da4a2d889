/*
 * Builds the progress and completion notices of a transfer. Both are posted under the same
 * notificationId, so each new notice replaces the last. FileTransferManagerImpl posts progress
 * only while canUpdateProgressNotification is true, and it checks that under
 * notificationUpdateLock.
 */
package com.android.privatespace.filetransfer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.android.privatespace.R

/** Builds the transfer notifications, which share one id on the "FileTransferProgress" channel. */
class NotificationsHelper(val context: Context) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notificationId = 1
    /** Guards [canUpdateProgressNotification] and every notice posted under [notificationId]. */
    val notificationUpdateLock = Any()
    /**
     * FileTransferManagerImpl skips its progress notice while this is false.
     */
    var canUpdateProgressNotification = true

    fun buildProgressNotification(done: Int, total: Int, keepOriginal: Boolean): Notification =
        baseNotificationBuilder(
            context.getString(
                if (keepOriginal) R.string.filetransfer_notification_copy_progress_title
                else R.string.filetransfer_notification_move_progress_title
            ),
            context.getString(R.string.filetransfer_notification_progress_text, done, total),
            context,
        )
            .setProgress(total, done, false)
            .setOngoing(true)
            .build()

    fun buildCompletionNotification(total: Int, keepOriginal: Boolean): Notification =
        baseNotificationBuilder(
            context.getString(
                if (keepOriginal) R.string.filetransfer_notification_copy_complete_title
                else R.string.filetransfer_notification_move_complete_title
            ),
            context.getString(R.string.filetransfer_notification_progress_text, total, total),
            context,
        ).build()

    companion object {
        // The builder carries the shared channel and icon, so callers add only their own parts.
        fun baseNotificationBuilder(title: String, message: String, context: Context): Notification.Builder =
            Notification.Builder(context, "FileTransferProgress")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(message)
    }
}
