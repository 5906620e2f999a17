/*
 * Answers two yes/no questions about the current connection by asking the system
 * ConnectivityManager. Each method uses the capability-based API on Android 6.0 (API 23) and
 * later, and the per-type NetworkInfo lookup below it. Neither method keeps state, so they can be
 * called in any order.
 */
package com.bd.android.shared.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object ConnectivityUtils {
    fun isConnectedToWiFi(context: Context): Boolean {

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and later only the active network is checked, and a null network or null
        // capabilities gives false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {
            // For devices below API 23
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            networkInfo?.isConnected ?: false
        }
    }

    @Suppress("DEPRECATION")
    fun isConnectedToUnmeteredNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } else {
            // Below API 23, unmetered is judged only by whether the Wi-Fi NetworkInfo is
            // connected, so any other connected link reports false here.
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            networkInfo?.isConnected == true
        }
    }
}
