/*
 * Runs a file copy or move as a foreground service. onCreate builds the notification helper and a
 * FileTransferManagerImpl over the shared FileTransferStateRepository. Each start command reads
 * the source URIs, the copy/move flag and the destination from the intent, then creates the
 * progress channel. It then launches a coroutine that goes foreground, transfers the files and
 * marks the transfer as no longer in progress. The coroutine then stops the service and posts a
 * completion or partial-error notification. The copy/move flag is a companion field shared by all
 * start commands, so each launch captures its own copy.
 */
package com.android.privatespace.filetransfer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.util.Log
import com.android.privatespace.R
import com.android.privatespace.StorageHelperImpl
import com.android.privatespace.logging.FilesLoggingDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Foreground service handling transferring files. */
class FileTransferService(private val serviceScope: CoroutineScope = CoroutineScope(Dispatchers.IO)) : Service() {
  /**
   * Set by every start command, including to null, so it holds only the latest command's URIs;
   * onDestroy reads it.
   */
  private var uris: List<Uri>? = null

  companion object {
    /** Whether the current transfer keeps the original files (copy) instead of removing them (move). */
    var keepOriginal = true
  }

  private lateinit var notificationsHelper: NotificationsHelper
  private lateinit var fileTransferStateRepository: FileTransferStateRepository
  private lateinit var fileTransferManager: FileTransferManagerImpl

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    notificationsHelper = NotificationsHelper(applicationContext)
    fileTransferStateRepository = FileTransferStateRepository
    fileTransferManager =
      FileTransferManagerImpl(
          notificationsHelper,
          applicationContext,
          fileTransferStateRepository,
          StorageHelperImpl,
          FilesLoggingDetails(),
          SystemClockWrapper(),
          applicationContext.contentResolver,
      )
  }

  override fun onDestroy() {
    // Release the persisted URI grants.
    if (keepOriginal) {
      // Grants are released only when the latest start command asked for a copy, since the
      // companion flag holds whatever that command set.
      uris?.forEach {
        try {
          val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          applicationContext.contentResolver.releasePersistableUriPermission(it, flags)
        } catch (e: SecurityException) {
          Log.e("FileTransferService", "Failed to release persisted Uri grant", e)
        }
      }
    }
  }

  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    val sourceUris = intent.getParcelableArrayListExtra("source_uris_extra", Uri::class.java)
    // A missing extra defaults to true, so the transfer is treated as a copy.
    keepOriginal = intent.getBooleanExtra("keep_original_extra", true)
    // Falls back to the Downloads directory when no destination is given.
    val destinationPath = intent.getStringExtra("destination_path") ?: Environment.DIRECTORY_DOWNLOADS
    uris = sourceUris
    // With a null or empty list, nothing is launched: the service does not go foreground and posts
    // no notification.
    if (sourceUris == null) {
      Log.e("FileTransferService", "Unable to parse uris from the intent: $intent")
    } else {
      val filesCount = sourceUris.size
      if (filesCount == 0) {
        Log.e("FileTransferService", "No files to transfer")
      } else {
        val channel =
          NotificationChannel(
              "FileTransferProgress",
              notificationsHelper.context.getString(R.string.filetransfer_notification_channel_name),
              NotificationManager.IMPORTANCE_HIGH,
          )
        channel.description =
          notificationsHelper.context.getString(R.string.filetransfer_notification_channel_description)
        channel.setShowBadge(false)
        notificationsHelper.notificationManager.createNotificationChannel(channel)
        // This transfer's own flag, as the next start command overwrites the static one.
        val keepOriginal = keepOriginal
          serviceScope.launch {
              // The first progress notification starts at zero done, for example 0 of 3 when three
              // URIs were passed.
              startForeground(notificationsHelper.notificationId, notificationsHelper.buildProgressNotification(0, filesCount, keepOriginal))
              fileTransferManager.transferFiles(sourceUris, keepOriginal, destinationPath)
              fileTransferStateRepository.saveState(applicationContext, keepOriginal, false)
              // The service leaves foreground and its notification is removed before the final
              // notification is posted. Doing it in this order keeps STOP_FOREGROUND_REMOVE from
              // removing the completion or error notification that reuses the same id.
              stopForeground(STOP_FOREGROUND_REMOVE)
              stopSelf()
              val noFailedFiles = fileTransferManager.filesLoggingDetails.failedFileDetails.isEmpty()
              val helper = fileTransferManager.notificationsHelper
              if (noFailedFiles) {
                  // Clearing canUpdateProgressNotification and posting under
                  // notificationUpdateLock makes both one step against any other code holding that
                  // lock.
                  synchronized(helper.notificationUpdateLock) {
                      helper.canUpdateProgressNotification = false
                      val notification = helper.buildCompletionNotification(filesCount, keepOriginal)
                      helper.notificationManager.notify(helper.notificationId, notification)
                  }
              } else {
                  synchronized(helper.notificationUpdateLock) {
                      helper.canUpdateProgressNotification = false
                      val title =
                        helper.context.resources.getString(
                            if (keepOriginal) R.string.filetransfer_notification_partial_copy_error_title
                            else R.string.filetransfer_notification_partial_move_error_title
                        )
                      val message =
                        helper.context.resources.getString(
                            if (keepOriginal) R.string.filetransfer_generic_copy_error_message
                            else R.string.filetransfer_generic_move_error_message
                        )
                      val notification =
                        NotificationsHelper.baseNotificationBuilder(title, message, helper.context)
                            .setOngoing(false)
                            .build()
                      helper.notificationManager.notify(helper.notificationId, notification)
                  }
              }
          }
      }
    }
    // If the process is killed, the system does not restart the service with a null intent, which
    // the non-null intent parameter could not accept.
    return START_NOT_STICKY
  }
}
