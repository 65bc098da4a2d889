/*
 * Stand-in for the class that the platform's build generates for its stats service: it encodes
 * the arguments in a StatsEvent and hands it to StatsLog, as the generated class does.
 */
package com.android.privatespace

import android.util.StatsEvent
import android.util.StatsLog

object PrivateSpaceStatsLog {
    fun write(
        code: Int,
        totalFiles: Int,
        status: Int,
        transferredFiles: Int,
        failedFiles: Int,
        durationMillis: Int,
        fileSizeBucket: Int,
        failureReasons: IntArray,
        extra1: IntArray?,
        extra2: IntArray?,
    ) {
        val builder = StatsEvent.newBuilder().setAtomId(code)
        intArrayOf(totalFiles, status, transferredFiles, failedFiles, durationMillis, fileSizeBucket)
            .forEach { builder.writeInt(it) }
        builder.writeIntArray(failureReasons)
            .writeIntArray(extra1 ?: IntArray(0))
            .writeIntArray(extra2 ?: IntArray(0))
        StatsLog.write(builder.usePooledBuffer().build())
    }
}
