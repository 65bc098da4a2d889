/*
 * What is saved per transfer: originals kept, and whether one runs.
 */
package com.android.privatespace.filetransfer

data class TransferState(val keepOriginal: Boolean, val transferInProgress: Boolean)
