package com.android.privatespace.logging

/** Maps a total transfer size to the size bucket that the stats event records. */
object FileSizeBucketConverter {
    private const val MB = 1_000_000L

    fun getFileSizeBucket(bytes: Long): Int = when {
        bytes <= 0L -> 1
        bytes < MB -> 2
        bytes < 10 * MB -> 3
        bytes < 100 * MB -> 4
        bytes < 1000 * MB -> 5
        else -> 6
    }
}
