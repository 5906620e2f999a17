/*
 * Static helpers for telemetry values. They classify the OS flavour by probing a package, read
 * subscription info, and tag invalid values. They also turn the sensor's telemetry JSON into a
 * prefixed map that CommonFields merges into every field set.
 */
package telemetry.fields;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;

import app.login.DeviceIdentity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

public final class TelemetryHelper {

    public static final String getAndroidEdition(Context context, String packageName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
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
        Intrinsics.checkNotNullParameter(subscriptionManager, "subscriptionManager");
        Intrinsics.checkNotNullParameter(appId, "appId");
        return subscriptionManager.getPlanName(appId);
    }

    public static final String markInvalid(String value, int errors) {
        // Examples: ("abc", 2) gives "abc", ("abc", 0) gives "invalid_abc", and a null value gives
        // "invalid" for any count.
        return errors > 0 ? (value != null ? value : "invalid") : (value != null ? "invalid_" + value : "invalid");
    }


    // Telemetry metadata keys are prefixed with "tm_"
    public static final Map<String, Object> getTelemetryMetadata() {
        String jsonString = DeviceIdentity.getTelemetryMetadataJson();
        // A null JSON string skips parsing and returns an empty map, the same result as a parse
        // failure.
        if (jsonString == null) {
            return MapsKt.emptyMap();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                Sequence<String> keySequence = SequencesKt.asSequence(keys);
                Map map = new LinkedHashMap<>();
                for (Iterator<String> iterator = keySequence.iterator(); iterator.hasNext();) {
                    String key = iterator.next();
                    // Only top-level keys are prefixed, and values keep their org.json types; for
                    // example {"a":1} becomes {"tm_a": 1}.
                    Pair pair = TuplesKt.to("tm_" + key, jsonObject.get(key));
                    map.put(pair.getFirst(), pair.getSecond());
                }

                return map;
            } catch (Exception exception) {
                BDUtils.logDebugError("CommonFields", "Failed to parse telemetry metadata. Error: " + exception.getMessage());
                return MapsKt.emptyMap();
            }
        }
    }

}
