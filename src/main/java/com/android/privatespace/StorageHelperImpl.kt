package com.android.privatespace

import android.content.ContentResolver
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.OpenableColumns

object StorageHelperImpl {
    /**
     * Adds up the sizes that the content resolver reports for [uris]. A [Uri] whose size cannot be
     * read is passed to [onError] and counted as 0.
     */
    fun calculateTotalSize(
        contentResolver: ContentResolver,
        uris: List<Uri>,
        onError: (Uri, Exception) -> Unit,
    ): Long = uris.sumOf { uri ->
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)!!.use {
                it.moveToFirst()
                it.getLong(0)
            }
        } catch (e: Exception) {
            onError(uri, e)
            0L
        }
    }

    /** Free bytes of the data partition. */
    fun getAvailableDeviceStorage(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
}
