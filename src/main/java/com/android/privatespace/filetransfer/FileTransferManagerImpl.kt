/*
 * Runs one transfer. It marks the saved state as in progress and totals the source sizes. Then,
 * for each uri, it copies the document under its display name into the public destination
 * directory and, for a move, deletes the source. A failed file is recorded with its reason and the
 * loop goes on, with a progress notice after every file. One stats event then sums up the counts,
 * time, size bucket and reasons.
 */
package com.android.privatespace.filetransfer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import com.android.privatespace.PrivateSpaceStatsLog
import com.android.privatespace.StorageHelperImpl
import com.android.privatespace.logging.FileSizeBucketConverter
import com.android.privatespace.logging.FilesLoggingDetails
import java.io.File

/** Copies or moves the picked files into a public directory of this user's storage. */
class FileTransferManagerImpl(
    val notificationsHelper: NotificationsHelper,
    private val context: Context,
    private val fileTransferStateRepository: FileTransferStateRepository,
    private val storageHelper: StorageHelperImpl,
    val filesLoggingDetails: FilesLoggingDetails,
    private val systemClock: SystemClockWrapper,
    private val contentResolver: ContentResolver,
) {
    suspend fun transferFiles(uris: List<Uri>, keepOriginal: Boolean, destinationPath: String) {
        // Nothing in this method clears the in-progress flag again.
        fileTransferStateRepository.saveState(context, keepOriginal, true)
        val startTime = systemClock.elapsedRealtime()
        // Read before a move deletes the sources.
        val totalSize = storageHelper.calculateTotalSize(contentResolver, uris) { uri, e ->
            Log.e(TAG, "Unable to get the file size for the uri $uri", e)
        }
        val destination = Environment.getExternalStoragePublicDirectory(destinationPath).apply { mkdirs() }
        val failures = filesLoggingDetails.failedFileDetails
        uris.forEachIndexed { index, uri ->
            var reason = FAILED_TO_COPY
            try {
                val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!
                    .use { it.moveToFirst(); it.getString(0) }
                contentResolver.openInputStream(uri)!!.use { input ->
                    File(destination, name).outputStream().use { input.copyTo(it) }
                }
                reason = FAILED_TO_DELETE_SOURCE
                // If deleteDocument returns false, check throws, so a refused delete is recorded
                // like any other error.
                if (!keepOriginal) check(DocumentsContract.deleteDocument(contentResolver, uri))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to transfer $uri", e)
                failures.add(reason)
            }
            synchronized(notificationsHelper.notificationUpdateLock) {
                if (notificationsHelper.canUpdateProgressNotification) {
                    notificationsHelper.notificationManager.notify(
                        notificationsHelper.notificationId,
                        notificationsHelper.buildProgressNotification(index + 1, uris.size, keepOriginal),
                    )
                }
            }
        }
        // With 3 uris and one failed copy, this writes 3 total, status 2, 2 transferred, 1 failed
        // and reasons [5].
        PrivateSpaceStatsLog.write(
            0, uris.size, if (failures.isEmpty()) 1 else 2, uris.size - failures.size, failures.size,
            (systemClock.elapsedRealtime() - startTime).toInt(), FileSizeBucketConverter.getFileSizeBucket(totalSize),
            failures.toIntArray(), null, null
        )
    }

    private companion object {
        const val TAG = "FileTransferManagerImpl"
        const val FAILED_TO_COPY = 5
        const val FAILED_TO_DELETE_SOURCE = 6
    }
}
