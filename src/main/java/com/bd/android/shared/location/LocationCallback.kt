package com.bd.android.shared.location

import android.location.Location

/**
 * Callback interface for receiving location updates or errors.
 */
interface LocationCallback {
    fun onLocationResult(location: Location)
    fun onLocationError(errorMessage: String)
}
