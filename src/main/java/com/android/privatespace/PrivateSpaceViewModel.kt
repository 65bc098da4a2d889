/*
 * Drives a file transfer flow and exposes its progress as Compose state in uiState, plus one-off
 * events through a shared flow. checkIfNewTransferCanStart reads the stored transfer state and
 * shows either a transfer-in-progress dialog or the document picker.
 * validateAndTransferSelectedDocuments then checks the picked files against count, total-size and
 * free-storage limits before storing them in fileUris and asking for the move dialog. Each failed
 * check sets a dialog state and writes a PrivateSpaceStatsLog record. Both methods run in
 * viewModelScope, so work still pending is cancelled when the ViewModel is cleared.
 */
package com.android.privatespace

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.privatespace.filetransfer.FileTransferStateRepository
import com.android.privatespace.logging.FileSizeBucketConverter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

class PrivateSpaceViewModel : ViewModel() {
    private val storageHelper: StorageHelperImpl = StorageHelperImpl
    private val fileTransferStateRepository: FileTransferStateRepository = FileTransferStateRepository
    /**
     * Backed by Compose state, so assignments made inside the coroutines below recompose any UI
     * reading it.
     */
    var uiState by mutableStateOf(PrivateSpaceUiState.STARTED)
    /**
     * Stays true unless a running transfer is found, in which case it takes that transfer's
     * keepOriginal flag.
     */
    var isPreviousTransferCopy = true
        private set

    /**
     * Created with no replay and no buffer, so an event emitted while nothing collects uiEventFlow
     * is dropped.
     */
    private val _uiEventFlow = MutableSharedFlow<PrivateSpaceUIEvent>()
    val uiEventFlow = _uiEventFlow.asSharedFlow()

    /**
     * Receives the caller's list reference, not a copy, and only once validation has passed or
     * timed out.
     */
    @VisibleForTesting
    internal var fileUris: ArrayList<Uri> = arrayListOf()

    fun finishFlow() {
        uiState = PrivateSpaceUiState.FINISHED
    }

    /**
     * Checks the number of selected files, their total size against the maximum transfer size
     * of 2000000000 bytes and against the available device storage.
     *
     * @param uris The selected files; the size of each [Uri] is calculated with [StorageHelperImpl].
     * @return False if any check fails, after showing a dialog indicating the reason, true otherwise.
     */
    internal suspend fun validateSelectedFileLimits(uris: List<Uri>, contentResolver: ContentResolver): Boolean {
        // The count check runs before any size lookup, so 101 or more files never get sized, while
        // exactly 100 passes on to the size checks.
        if (uris.size > 100) {
            uiState = PrivateSpaceUiState.SHOW_TOO_MANY_FILES_SELECTED_DIALOG
            Log.w(
                PrivateSpaceViewModel::class.java.simpleName,
                "${uris.size} files selected which is above 100 allowed number of files to transfer at once."
            )
            // No total size has been computed on this path, so the bucket is taken for zero bytes.
            val statsFileSizeBucket = FileSizeBucketConverter.getFileSizeBucket(0L)
            // The per-file array holds one entry per selected URI, each set to the same code for
            // this failure.
            PrivateSpaceStatsLog.write(
                0,
                uris.size,
                2,
                0,
                uris.size,
                0,
                statsFileSizeBucket,
                IntArray(uris.size) { 3 },
                null,
                null
            )
            return false
        }

        // The callback only logs a URI whose size cannot be read; the total itself comes from
        // calculateTotalSize.
        val totalSize = storageHelper.calculateTotalSize(contentResolver, uris) { uri, e ->
            Log.e(
                PrivateSpaceViewModel::class.java.simpleName,
                "calculateTotalSize: Unable to get the file size for the uri $uri",
                e
            )
        }
        val availableDeviceStorage = storageHelper.getAvailableDeviceStorage()

        // Show a warning that the max file size is above the limit for transferring
        if (totalSize > 2000000000L) {
            uiState = PrivateSpaceUiState.SHOW_ABOVE_FILE_SIZE_LIMITS_DIALOG
            Log.w(
                PrivateSpaceViewModel::class.java.simpleName,
                "Total files size is above the 2000000000 maximum transfer bytes"
            )

            val statsFileSizeBucket = FileSizeBucketConverter.getFileSizeBucket(totalSize)
            PrivateSpaceStatsLog.write(
                0,
                uris.size,
                2,
                0,
                uris.size,
                0,
                statsFileSizeBucket,
                IntArray(uris.size) { 2 },
                null,
                null
            )
            return false
        }

        // Show a warning that there's not enough available storage for the selected files:
        if (totalSize > availableDeviceStorage) {
            uiState = PrivateSpaceUiState.SHOW_NOT_ENOUGH_SPACE_DIALOG
            Log.w(
                PrivateSpaceViewModel::class.java.simpleName,
                "Total files size is above the $availableDeviceStorage available device storage"
            )

            val statsFileSizeBucket = FileSizeBucketConverter.getFileSizeBucket(totalSize)
            PrivateSpaceStatsLog.write(
                0,
                uris.size,
                2,
                0,
                uris.size,
                0,
                statsFileSizeBucket,
                IntArray(uris.size) { 4 },
                null,
                null
            )
            return false
        }

        return true
    }

    /**
     * Reads the transfer state, waiting at most 3000 ms, and shows the transfer in progress dialog
     * if another transfer is running, or the document picker otherwise.
     */
    fun checkIfNewTransferCanStart(context: Context) {
        viewModelScope.launch {
            // first() takes the first stored state; if none arrives within 3000 ms the result is
            // null and the picker is shown anyway.
            val transferState = withTimeoutOrNull(3000L) {
                fileTransferStateRepository.getTransferState(context).first()
            }

            if (transferState != null && transferState.transferInProgress) {
                Log.e(
                    PrivateSpaceViewModel::class.java.simpleName,
                    "New transfer invoked while another transfer already in progress"
                )
                uiState = PrivateSpaceUiState.SHOW_TRANSFER_IN_PROGRESS_DIALOG
                isPreviousTransferCopy = transferState.keepOriginal

                // No files have been chosen yet, so the counts are zero and the per-file array has
                // a single entry.
                PrivateSpaceStatsLog.write(
                    0,
                    0,
                    2,
                    0,
                    0,
                    0,
                    0,
                    intArrayOf(1),
                    null,
                    null
                )

            } else {
                if (transferState == null) {
                    Log.w(
                        PrivateSpaceViewModel::class.java.simpleName,
                        "getTransferState timed out after 3000 " +
                                "ms. Falling back to SHOW_DOCUMENT_PICKER."
                    )
                } else {
                    Log.d(
                        PrivateSpaceViewModel::class.java.simpleName,
                        "No transfer in progress, showing document picker."
                    )
                }
                uiState = PrivateSpaceUiState.SHOW_DOCUMENT_PICKER
            }
        }
    }

    fun sendCannotTransferFromSameUserEvent() {
        // emit suspends, so it is launched in a coroutine rather than called from this
        // non-suspending method.
        viewModelScope.launch {
            _uiEventFlow.emit(PrivateSpaceUIEvent.SHOW_CANNOT_TRANSFER_FROM_SAME_USER_TOAST)
        }
    }

    /**
     * Validates the selected files, then shows the move files dialog if the checks passed or
     * timed out.
     */
    fun validateAndTransferSelectedDocuments(uris: ArrayList<Uri>, contentResolver: ContentResolver) {
        viewModelScope.launch {
            // The timeout covers the whole validation, including sizing every URI, and yields null
            // if it expires.
            val isValid = withTimeoutOrNull(3000L) {
                validateSelectedFileLimits(uris, contentResolver)
            }

            Log.d(PrivateSpaceViewModel::class.java.simpleName, "File limit checks result: " + (isValid?.let { "passed=$it" } ?: "timed out"))

            // A timeout counts as a pass, while false leaves uiState on the dialog that the
            // failing check set.
            if (isValid ?: true) {
                fileUris = uris
                // An empty selection ends the flow instead of showing the move dialog.
                if (fileUris.isNotEmpty()) {
                    uiState = PrivateSpaceUiState.SHOW_MOVE_FILES_DIALOG
                } else {
                    finishFlow()
                }
            }
        }
    }
}
