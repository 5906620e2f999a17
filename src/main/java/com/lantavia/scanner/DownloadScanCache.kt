package com.lantavia.scanner

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.workDataOf
import com.bd.android.shared.getSafeWMInstance

/**
 * Milliseconds BDScanOnDownloadWorker waits before scanning a file again whose size changed while
 * it was being scanned.
 */
const val rescanTime: Long = 5000L

private class CacheElement(var size: Long, var state: CacheElementState)

/**
 * Downloaded files seen so far, by path, with their size when last seen and their scan state.
 */
private val downloadCache = HashMap<String, CacheElement>()

/**
 * ADD_ELEMENT records a new event for the file and returns its state: NEW_EVENT when it must be
 * scanned, the state it already had when it is scanned or queued at the same size, and
 * NEW_EVENT_DIFFERENT_SIZE when its size changed during a scan. UPDATE_ELEMENT_STATE moves the file
 * to the given state and returns it, except that a file changed during its scan keeps
 * NEW_EVENT_DIFFERENT_SIZE when the scan finishes; an unknown file gives null.
 */
fun handleCacheOperation(
    context: Context,
    filePath: String,
    operation: CacheOperation,
    state: CacheElementState
): CacheElementState? = synchronized(downloadCache) {
    val element = downloadCache[filePath]
    when (operation) {
        CacheOperation.ADD_ELEMENT -> {
            val size = getFileSizeForPath(filePath)
            when {
                element == null -> {
                    downloadCache[filePath] = CacheElement(size, state)
                    state
                }
                element.size == size -> element.state
                element.state == CacheElementState.SCAN_IN_PROGRESS -> {
                    element.size = size
                    element.state = CacheElementState.NEW_EVENT_DIFFERENT_SIZE
                    element.state
                }
                element.state == CacheElementState.SCAN_FINISHED -> {
                    element.size = size
                    element.state = state
                    state
                }
                else -> {
                    element.size = size
                    element.state
                }
            }
        }
        CacheOperation.UPDATE_ELEMENT_STATE -> {
            if (element == null) {
                null
            } else if (state == CacheElementState.SCAN_FINISHED
                && element.state == CacheElementState.NEW_EVENT_DIFFERENT_SIZE) {
                element.state
            } else {
                element.state = state
                state
            }
        }
    }
}

/**
 * Starts BDScanOnDownloadWorker for a downloaded file unless the cache holds it already scanned at
 * its current size, or a scan of it is under way; one worker per file is queued at a time.
 */
fun startDownloadScan(context: Context, filePath: String) {
    if (handleCacheOperation(context, filePath, CacheOperation.ADD_ELEMENT, CacheElementState.NEW_EVENT)
        == CacheElementState.NEW_EVENT) {
        val request = OneTimeWorkRequest.Builder(BDScanOnDownloadWorker::class.java)
            .setInputData(workDataOf("filePath" to filePath))
            .build()
        getSafeWMInstance(context).enqueueUniqueWork("download_scan:$filePath", ExistingWorkPolicy.KEEP, request)
    }
}
