package com.lantavia.scanner

/**
 * States a cache element moves through while its scan runs.
 */
enum class CacheElementState {
    NEW_EVENT, NEW_EVENT_DIFFERENT_SIZE, SCAN_IN_PROGRESS, SCAN_FINISHED
}
