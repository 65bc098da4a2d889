/*
 * Stores two flags, whether to keep the original and whether a transfer is running, in a
 * Preferences DataStore and reads them back as a TransferState stream. Every save writes both
 * flags, and collectors of getTransferState get a fresh state after each save.
 */
package com.android.privatespace.filetransfer

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object FileTransferStateRepository : IFileTransferStateRepository {

    /**
     * The delegate gives one shared DataStore for this file name across all Context receivers.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
        name = "file_transfer_state"
    )

    val KEEP_ORIGINAL_KEY = booleanPreferencesKey("keep_original")
    val TRANSFER_IN_PROGRESS_KEY = booleanPreferencesKey("transfer_in_progress")

    suspend fun saveState(context: Context, keepOriginal: Boolean, transferInProgress: Boolean) {
        // Both keys change in one atomic edit, so readers never see only one updated.
        context.dataStore.edit { preferences ->
            preferences[KEEP_ORIGINAL_KEY] = keepOriginal
            preferences[TRANSFER_IN_PROGRESS_KEY] = transferInProgress
        }
    }

    override fun getTransferState(context: Context): Flow<TransferState> {
        // Missing values default to keeping the original and no transfer running.
        return context.dataStore.data.map { preferences ->
            val keepOriginal = preferences[KEEP_ORIGINAL_KEY] ?: true
            val transferInProgress = preferences[TRANSFER_IN_PROGRESS_KEY] ?: false
            TransferState(keepOriginal, transferInProgress)
        }
    }
}
