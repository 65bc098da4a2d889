package com.android.privatespace.filetransfer

import android.os.SystemClock

/** The clock that a transfer is timed with. */
class SystemClockWrapper {
    fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
