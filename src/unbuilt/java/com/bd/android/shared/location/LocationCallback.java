/*
 * Receives either a location fix or an error message.
 */
package com.bd.android.shared.location;

import android.location.Location;

public interface LocationCallback {
    public void onLocationResult(Location location);

    public void onLocationError(String error);
}
