package com.bd.android.connect.push;

import org.json.JSONObject;

/**
 * Key of one push registration: sender, app id, topic and the destination's JSON, joined.
 */
final class PushKeyBuilder {
    private PushKeyBuilder() {
    }

    static String buildKey(String sender, String appId, String topic, JSONObject destination) {
        return sender + appId + topic + (destination != null ? destination.toString() : "");
    }
}
