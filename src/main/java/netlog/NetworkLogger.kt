package netlog

import com.bd.android.shared.BDUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One logged HTTP exchange as http.LoggingInterceptor records it.
 */
data class NetworkLogEntry(
    val sentAtMillis: Long,
    val url: String,
    val method: String,
    val headers: Map<String, List<String>>,
    val requestBody: String?,
    val formattedRequestBody: String?,
    val statusCode: Int,
    val responseBody: String,
    val durationMillis: Long,
    val tlsVersion: String,
    val cipherSuite: String
)

/**
 * The network log: off by default; when on, clients built by http.HttpClientFactory add the
 * logging interceptor, whose entries are kept here (the latest [MAX_ENTRIES]).
 */
object NetworkLogger {
    private const val MAX_ENTRIES = 200

    var isEnabled: Boolean = false

    val entries: MutableList<NetworkLogEntry> = CopyOnWriteArrayList()

    fun log(entry: NetworkLogEntry) {
        entries.add(entry)
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
        BDUtils.logDebugDebug("NetworkLogger", "${entry.method} ${entry.url} -> ${entry.statusCode} (${entry.durationMillis} ms)")
    }
}
