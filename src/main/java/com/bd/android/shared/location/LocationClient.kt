package com.bd.android.shared.location

import android.location.Location
import kotlinx.coroutines.flow.Flow

interface LocationClient {
    /**
     * Starts requesting location updates.
     *
     * @param interval The desired interval for location updates.
     * @return The location updates.
     */
    fun startLocationUpdates(interval: Long): Flow<Location>

    /**
     * Stops requesting location updates.
     */
    fun stopLocationUpdates()

    class LocationException(message: String) : Exception(message)
}
