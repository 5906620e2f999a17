package com.bd.android.shared.location

import android.location.Location
import to.f_2

interface LocationClient {
    /**
     * Starts requesting location updates.
     *
     * @param interval The desired interval for location updates.
     * @return The location updates.
     */
    fun startLocationUpdates(interval: Long): f_2<Location>

    /**
     * Stops requesting location updates.
     */
    fun stopLocationUpdates()

    class LocationException(message: String) : Exception(message)
}
