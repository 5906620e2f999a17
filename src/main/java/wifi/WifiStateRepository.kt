package wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The device's Wi-Fi state as a flow: whether Wi-Fi is on, whether a Wi-Fi network is connected
 * and that network's BSSID (empty when none). A collector gets the current state first, then one
 * value each time a Wi-Fi network comes or goes.
 */
class WifiStateRepository private constructor(context: Context) {
    private val wifiManager = context.getSystemService(WifiManager::class.java)
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    val wifis: Flow<Wifi> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(state(true))
            }

            override fun onLost(network: Network) {
                trySend(state(false))
            }
        }
        val active = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        trySend(state(active?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true))
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback
        )
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    private fun state(connected: Boolean) =
        Wifi(wifiManager.isWifiEnabled, connected, if (connected) wifiManager.connectionInfo?.bssid ?: "" else "")

    data class Wifi(val isOn: Boolean, val isConnected: Boolean, val bssid: String)

    companion object {
        fun get(context: Context) = WifiStateRepository(context.applicationContext)
    }
}
