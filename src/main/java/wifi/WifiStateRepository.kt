package wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.bd.android.shared.connectivity.NetworkMonitor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The device's Wi-Fi state as a flow: whether Wi-Fi is on, whether a Wi-Fi network is connected
 * (NetworkMonitor's flow) and that network's BSSID (empty when none). A collector gets the current
 * state first, then one value each time a Wi-Fi network comes or goes.
 */
class WifiStateRepository private constructor(context: Context) {
    private val wifiManager = context.getSystemService(WifiManager::class.java)
    private val networkMonitor = NetworkMonitor(context.getSystemService(ConnectivityManager::class.java))

    val wifis: Flow<Wifi> = networkMonitor.isConnected.map { state(it) }

    private fun state(connected: Boolean) =
        Wifi(wifiManager.isWifiEnabled, connected, if (connected) wifiManager.connectionInfo?.bssid ?: "" else "")

    data class Wifi(val isOn: Boolean, val isConnected: Boolean, val bssid: String)

    companion object {
        fun get(context: Context) = WifiStateRepository(context.applicationContext)
    }
}
