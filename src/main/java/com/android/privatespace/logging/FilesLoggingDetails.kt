package com.android.privatespace.logging

/** What one transfer records for its stats event. */
class FilesLoggingDetails {
    /** The failure reason of each file that could not be transferred. */
    val failedFileDetails = mutableListOf<Int>()
}
