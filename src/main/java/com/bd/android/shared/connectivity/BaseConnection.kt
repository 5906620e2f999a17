/*
 * The Wi-Fi check on Android 6.0 (API 23) and later: the active network has the Wi-Fi transport;
 * no active network or no capabilities gives false.
 */
package com.bd.android.shared.connectivity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

open class BaseConnection {
    open fun isConnected(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
}
