/*
 * Reports whether the app holds location and VPN access and whether any location provider is on.
 * The location check needs fine or coarse permission. On API 29 and above, which has a separate
 * background-location permission, it also needs background access; on older releases background
 * access counts as granted. Each hasNo method is the negation of its positive check.
 */
package com.bd.android.shared.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.VpnService
import android.os.Build

object PermissionUtils {
    fun hasBackgroundLocationPermission(context : Context): Boolean {
        // Q is API level 29, the first with a separate background-location permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun hasForegroundLocationPermission(context : Context): Boolean {
        // Either precision is enough; fine access is not required.
        return (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    fun hasLocationPermission(context : Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasForegroundLocationPermission(context) && hasBackgroundLocationPermission(context)
        } else {
            hasForegroundLocationPermission(context)
        }
    }

    fun hasLocationServices(context : Context): Boolean {
        // Providers are checked only by enabled state, so this gives true even if no position has
        // been fixed yet.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }


    fun hasNoBackgroundLocationPermission(context : Context): Boolean {
        return !hasBackgroundLocationPermission(context)
    }

    fun hasNoForegroundLocationPermission(context : Context): Boolean {
        return !hasForegroundLocationPermission(context)
    }

    fun hasNoLocationPermission(context : Context): Boolean {
        return !hasLocationPermission(context)
    }

    fun hasNoLocationServices(context : Context): Boolean {
        return !hasLocationServices(context)
    }

    fun hasNoVpnPermission(context : Context): Boolean {
        return !hasVpnPermission(context)
    }

    fun hasVpnPermission(context : Context): Boolean {
        // VpnService.prepare returns null once the user has consented for this app, and otherwise
        // returns an Intent that asks for consent.
        return VpnService.prepare(context) == null
    }
}
