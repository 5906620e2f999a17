/*
 * Stand-in for the cloud reputation look-up (the company's cloud service cannot be had). It
 * knows no verdicts: every asked block gets an empty answer with status 200, so the scan engine's
 * local verdict stands. Without a network that reaches the internet it fails as the app's network
 * clients do: code -102, "No internet connection".
 */
package nimbus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class NimbusClient {

    private NimbusClient() {
    }

    public static String getAgentInfo() {
        return "{\"agent\":\"local\"}";
    }

    /**
     * "wifi", "cellular", "other" or "none".
     */
    public static String getConnectionInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return "none";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        return "other";
    }

    public static NimbusResponse query(Context context, byte[][] blocks, byte[] agentInfo, String connectionInfo) {
        NimbusResponse response = new NimbusResponse();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            response.statusCode = -102;
            response.errorMessage = "No internet connection";
            return response;
        }
        response.statusCode = 200;
        response.blocks = new byte[blocks.length][0];
        for (byte[] block : blocks) {
            response.bytesSent += block.length;
        }
        response.bytesSent += agentInfo.length;
        response.bytesReceived = 0;
        return response;
    }
}
