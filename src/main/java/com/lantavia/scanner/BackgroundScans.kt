/*
 * Keeps a process-wide list of listeners that are told when a background scan finishes.
 * Registration skips duplicates by equals, notifyListeners hands the same list to each listener in
 * order, and clearListeners swaps in an empty list.
 */
package com.lantavia.scanner

import java.util.ArrayList

object BackgroundScans {
    private var scanFinishedListeners: MutableList<IBackgroundScanFinished> = ArrayList()

    interface IBackgroundScanFinished {
        fun reportMalware(resultScan: ArrayList<ResultInfo>) {
        }
    }

    fun clearListeners() {
        scanFinishedListeners = ArrayList()
    }

    fun notifyListeners(resultScan: ArrayList<ResultInfo>) {
        for (listener in scanFinishedListeners) {
            listener.reportMalware(resultScan)
        }
    }

    fun registerListener(listener: IBackgroundScanFinished) {
        if (!scanFinishedListeners.contains(listener)) {
            scanFinishedListeners.add(listener)
        }
    }
}
