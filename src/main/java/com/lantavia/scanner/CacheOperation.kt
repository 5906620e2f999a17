package com.lantavia.scanner

/**
 * Names the two operations: adding an element or updating its state.
 */
enum class CacheOperation {
    ADD_ELEMENT, UPDATE_ELEMENT_STATE
}
