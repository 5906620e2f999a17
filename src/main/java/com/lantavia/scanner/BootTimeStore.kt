package com.lantavia.scanner

import android.content.Context
import android.os.SystemClock
import time.Clock

/**
 * Gives the wall-clock time of the device's last boot, worked out from the time since boot.
 */
class BootTimeStore private constructor() {

    fun getBootTime(): Long = Clock.currentTimeMillis() - SystemClock.elapsedRealtime()

    companion object {
        private val instance = BootTimeStore()

        @JvmStatic
        fun getInstance(context: Context): BootTimeStore = instance
    }
}
