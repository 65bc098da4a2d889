/*
 * Gives the saved transfer state of a context as a flow.
 */
package com.android.privatespace.filetransfer

import android.content.Context
import kotlinx.coroutines.flow.Flow

interface IFileTransferStateRepository {
    fun getTransferState(context: Context): Flow<TransferState>
}
