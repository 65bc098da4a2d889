/*
 * Drives the transfer flow on screen. It watches the view model's uiState through snapshotFlow and
 * turns each state into a picker launch, a dialog or finish(), and it turns each ui event into a
 * toast. The picker's result is checked here for cancellation and same-user documents before the
 * view model validates it. The Move or Copy button hands the chosen uris to FileTransferService.
 * Dismissing any dialog ends the flow through finishFlow.
 */
package com.android.privatespace

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import com.android.privatespace.PrivateSpaceUiState.*
import com.android.privatespace.filetransfer.FileTransferService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Starts the flow and shows the screens and events of [PrivateSpaceViewModel]. */
class PrivateSpaceActivity : Activity() {
    private val viewModel = PrivateSpaceViewModel()
    private val scope = MainScope()
    // Outside a composition nothing else sends the apply notifications that snapshotFlow waits for.
    private val writeObserver = Snapshot.registerGlobalWriteObserver {
        // Each global snapshot write posts one send on the main scope, so a uiState change reaches
        // the collector in onCreate soon after it is made.
        scope.launch { Snapshot.sendApplyNotifications() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // snapshotFlow emits the current state first and then each changed one, so show also runs
        // for the starting state.
        scope.launch { snapshotFlow { viewModel.uiState }.collect(::show) }
        scope.launch {
            // The event's value is not read, so every event shows the same-user toast.
            viewModel.uiEventFlow.collect {
                Toast.makeText(this@PrivateSpaceActivity, R.string.cannot_transfer_from_same_user_toast, Toast.LENGTH_LONG).show()
            }
        }
        viewModel.checkIfNewTransferCanStart(this)
    }

    override fun onDestroy() {
        writeObserver.dispose()
        scope.cancel()
        super.onDestroy()
    }

    private fun show(state: PrivateSpaceUiState) {
        val message = when (state) {
            STARTED -> return
            FINISHED -> return finish()
            SHOW_DOCUMENT_PICKER -> return startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1
            )
            SHOW_MOVE_FILES_DIALOG -> R.string.move_files_dialog_message
            SHOW_TRANSFER_IN_PROGRESS_DIALOG ->
                if (viewModel.isPreviousTransferCopy) R.string.copy_in_progress_dialog_message
                else R.string.move_in_progress_dialog_message
            SHOW_TOO_MANY_FILES_SELECTED_DIALOG -> R.string.too_many_files_dialog_message
            SHOW_ABOVE_FILE_SIZE_LIMITS_DIALOG -> R.string.above_file_size_limit_dialog_message
            SHOW_NOT_ENOUGH_SPACE_DIALOG -> R.string.not_enough_space_dialog_message
        }
        // AlertDialog dismisses itself after any button click, so this listener also fires after
        // Move or Copy, once startTransfer has returned.
        val dialog = AlertDialog.Builder(this).setMessage(message).setOnDismissListener { viewModel.finishFlow() }
        if (state == SHOW_MOVE_FILES_DIALOG) {
            dialog.setPositiveButton(R.string.move) { _, _ -> startTransfer(false) }
                .setNeutralButton(R.string.copy) { _, _ -> startTransfer(true) }
                .setNegativeButton(android.R.string.cancel, null)
        } else {
            dialog.setPositiveButton(android.R.string.ok, null)
        }
        dialog.show()
    }

    private fun startTransfer(keepOriginal: Boolean) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Persisting the grants lets the service keep reading these documents, and delete them for
        // a move, after the activity finishes.
        viewModel.fileUris.forEach { contentResolver.takePersistableUriPermission(it, flags) }
        startForegroundService(
            Intent(this, FileTransferService::class.java)
                .putParcelableArrayListExtra("source_uris_extra", viewModel.fileUris)
                .putExtra("keep_original_extra", keepOriginal)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val clip = data?.clipData
        // Several picks arrive in clipData and a single pick in data. No data gives an empty list.
        val uris = ArrayList(clip?.let { List(it.itemCount) { i -> it.getItemAt(i).uri } } ?: listOfNotNull(data?.data))
        when {
            resultCode != RESULT_OK -> viewModel.finishFlow()
            // The picker names another user's document as content://<userId>@<authority>/...
            uris.any { it.userInfo == null } -> {
                viewModel.sendCannotTransferFromSameUserEvent()
                viewModel.finishFlow()
            }
            else -> viewModel.validateAndTransferSelectedDocuments(uris, contentResolver)
        }
    }
}
