/*
 * Contract for timed location updates returned as a LoginStateHelper of Location, plus a stop call
 * and a checked exception.
 */
package com.bd.android.shared.location;

import android.location.Location;

import updates.LoginStateHelper;

public interface LocationClient {
    public LoginStateHelper<Location> startLocationUpdates(long timeout);

    public void stopLocationUpdates();

    public final class LocationException extends Exception {
        public LocationException(String message) {
            super(message);
        }
    }
}
