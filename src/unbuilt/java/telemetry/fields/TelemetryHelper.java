/*
 * Static helpers for telemetry values. They classify the OS flavour by probing a package, read
 * subscription info, and tag invalid values. They also turn the sensor's telemetry JSON into a
 * prefixed map that CommonFields merges into every field set.
 */
package telemetry.fields;

import android.content.Context;

import bm.t_2;

import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;

import connect.login.SensorInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jm.g_2;
import jm.j_2;

import kl.z;

import ll.k0_2;

import org.json.JSONObject;

public final class TelemetryHelper {

    public static final String getInstallSource(Context context, String packageName) {
        t_2.e(context, "context");
        t_2.e(packageName, "packageName");
        String result;
        // Both conditions must hold; an installed but non-system package still gives "Android".
        if (SharedUtils.isAppInstalled(context, packageName) && SharedUtils.isSystemApp(context, packageName)) {
            result = "Android Go";
        } else {
            result = "Android";
        }

        return result;
    }

    public static final String getSubscriptionInfo(SubscriptionManager subscriptionManager, String appId) {
        t_2.e(subscriptionManager, "subscriptionManager");
        t_2.e(appId, "appId");
        return subscriptionManager.getSubscriptionInfo(appId);
    }

    public static final String markInvalid(String value, int errors) {
        // Examples: ("abc", 2) gives "abc", ("abc", 0) gives "invalid_abc", and a null value gives
        // "invalid" for any count.
        return errors > 0 ? (value != null ? value : "invalid") : (value != null ? "invalid_" + value : "invalid");
    }


    // Telemetry metadata keys are prefixed with "tm_"
    public static final Map<String, Object> getTelemetryMetadata() {
        String jsonString = SensorInfo.getTelemetryJson();
        // A null JSON string skips parsing and returns k0_2.h(), the same result as a parse
        // failure.
        if (jsonString == null) {
            return k0_2.h();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                t_2.d(keys, "keys(...)");
                g_2 keySequence = j_2.d(keys);
                Map map = new LinkedHashMap<>();
                for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    // Only top-level keys are prefixed, and values keep their org.json types; for
                    // example {"a":1} becomes {"tm_a": 1}.
                    kl.t_2 pair = z.a("tm_" + key, jsonObject.get(key));
                    map.put(pair.getFirst(), pair.getSecond());
                }

                return map;
            } catch (Exception exception) {
                BDUtils.logDebugError("CommonFields", "Failed to parse telemetry metadata. Error: " + exception.getMessage());
                return k0_2.h();
            }
        }
    }

}
