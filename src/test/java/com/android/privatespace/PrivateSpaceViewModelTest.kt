/*
 * Robolectric tests of which state PrivateSpaceViewModel picks. A saved running move gives the
 * in-progress dialog. Selections over the count, size or free-space limits each give their own
 * dialog, and an empty selection finishes.
 */
package com.android.privatespace

import android.net.Uri
import android.os.Environment
import com.android.privatespace.filetransfer.FileTransferStateRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStatsLog

@RunWith(RobolectricTestRunner::class)
class PrivateSpaceViewModelTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aRunningMoveShowsTheInProgressDialog() {
        runBlocking { FileTransferStateRepository.saveState(context, false, true) }
        val viewModel = PrivateSpaceViewModel()
        viewModel.checkIfNewTransferCanStart(context)
        waitFor { viewModel.uiState != PrivateSpaceUiState.STARTED }
        assertEquals(PrivateSpaceUiState.SHOW_TRANSFER_IN_PROGRESS_DIALOG, viewModel.uiState)
        // The saved keepOriginal is false, so the running transfer is a move.
        assertFalse(viewModel.isPreviousTransferCopy)
    }

    @Test
    fun selectionsOverTheLimitsShowWhy() {
        // 1000 blocks of 4096 bytes free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000)
        val small = TestFiles.add("small", ByteArray(10))
        fun check(uris: List<Uri>): PrivateSpaceUiState {
            // Each case gets a fresh view model, so it starts again from STARTED.
            val viewModel = PrivateSpaceViewModel()
            viewModel.validateAndTransferSelectedDocuments(ArrayList(uris), context.contentResolver)
            waitFor { viewModel.uiState != PrivateSpaceUiState.STARTED }
            return viewModel.uiState
        }
        // 101 files of 10 bytes each fit in the free space, so only their count can be refused.
        assertEquals(PrivateSpaceUiState.SHOW_TOO_MANY_FILES_SELECTED_DIALOG, check(List(101) { small }))
        assertEquals(
            PrivateSpaceUiState.SHOW_ABOVE_FILE_SIZE_LIMITS_DIALOG,
            check(listOf(small, TestFiles.add("huge", size = 2_000_000_000L))),
        )
        // 10 plus 4,096,000 bytes is 10 more than the 4,096,000 bytes free.
        assertEquals(
            PrivateSpaceUiState.SHOW_NOT_ENOUGH_SPACE_DIALOG,
            check(listOf(small, TestFiles.add("big", size = 4096L * 1000))),
        )
        // There is one stats event per refused selection. The empty selection below is checked
        // after this count.
        assertEquals(3, ShadowStatsLog.getStatsEvents().size)
        assertEquals(PrivateSpaceUiState.FINISHED, check(emptyList()))
    }
}
