/*
 * Test helpers. A ContentProvider on the authority files serves the files of one temp folder,
 * answering size and name queries, read-only opens and the deleteDocument call. waitFor polls a
 * condition while running the main looper.
 */
package com.android.privatespace

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Serves the files of a folder as a documents app would, at content://files/<name>. */
class TestFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val file = file(uri)
            // Any column but SIZE gets the name, so DISPLAY_NAME works. A missing file still gives
            // a row, with length 0.
            addRow(projection!!.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // deleteDocument reaches the provider as this call, with the document uri in the extras. A
        // failed file delete makes check throw.
        check(method == "android:deleteDocument" && file(extras!!.getParcelable("uri", Uri::class.java)!!).delete())
        return null
    }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private val dir: File = Files.createTempDirectory("picked").toFile()

        fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

        /** Registers the provider and serves [bytes] as [name], reporting [size] bytes. */
        fun add(name: String, bytes: ByteArray = ByteArray(0), size: Long = bytes.size.toLong()): Uri {
            Robolectric.setupContentProvider(TestFiles::class.java, "files")
            val uri = Uri.parse("content://files/$name")
            // setLength gives the file its reported size, so a 2,000,000,000 byte file needs no
            // byte array of that size.
            RandomAccessFile(file(uri), "rw").use { it.write(bytes); it.setLength(size) }
            return uri
        }
    }
}

/** Runs the main looper until [condition] holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Gives up after 10 seconds with an IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
