/*
 * Keeps the push registration state in one SharedPreferences file. A global FCM token sits under
 * its own key, and each registration key holds a JSON string with token, sender, app ID, topic,
 * destination and status. A single instance is created lazily and reused, so the preferences come
 * from the context given on the first call. Each update reads the stored JSON into a TokenEntry,
 * changes some fields and writes the whole string back with apply, so fields a call does not touch
 * keep their stored values.
 */
package com.bd.android.connect.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class GcmSettings {
    private static GcmSettings instance = null;
    private SharedPreferences preferences = null;

    class TokenEntry {
        private final String appIdKey;
        private final String appVersionKey;
        private final String connectDestinationKey;
        private JSONObject json;
        private final String senderIdKey;
        private final String statusKey;
        private final String tokenKey;
        private final String topicKey;

        /**
         * A null string starts an empty object; text that is not valid JSON leaves json null,
         * after which the setters do nothing and toJsonString returns null.
         */
        TokenEntry(String jsonString) {
            this.tokenKey = "token";
            this.statusKey = "status";
            this.appVersionKey = "app_version";
            this.senderIdKey = "sender_id";
            this.appIdKey = "app_id";
            this.topicKey = "topic";
            this.connectDestinationKey = "connect_destination";
            this.json = null;
            try {
                if (jsonString == null) {
                    this.json = new JSONObject();
                } else {
                    this.json = new JSONObject(jsonString);
                }
            } catch (JSONException e) {
            }
        }

        String toJsonString() {
            JSONObject jSONObject = this.json;
            if (jSONObject != null) {
                return jSONObject.toString();
            }
            return null;
        }

        void setStatus(String status) {
            JSONObject jSONObject = this.json;
            if (jSONObject != null) {
                try {
                    jSONObject.put("status", status);
                } catch (JSONException e) {
                }
            }
        }

        /**
         * putOpt does nothing when destination is null, so a destination stored earlier survives a
         * re-registration without one.
         */
        void setRegistration(String token, String senderId, String appId, String topic, JSONObject destination) {
            if (this.json != null) {
                try {
                    this.json.put(tokenKey, token).put(senderIdKey, senderId).put(appIdKey, appId).put(topicKey, topic)
                            .putOpt(connectDestinationKey, destination);
                } catch (JSONException e) {
                }
            }
        }
    }

    private GcmSettings(Context context) {
        this.preferences = context.getSharedPreferences("PREF_CONNECT_GCM_SETTINGS", 0);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    static synchronized GcmSettings getInstance(Context context) {
        if (instance == null) {
            instance = new GcmSettings(context);
        }
        return instance;
    }

    public String getGlobalToken() {
        return this.preferences.getString("connect.pref.key.fcm.global.token", null);
    }

    /**
     * apply writes asynchronously, and a null token removes the value, so getGlobalToken returns
     * null again.
     */
    public void setGlobalToken(String token) {
        this.preferences.edit().putString("connect.pref.key.fcm.global.token", token).apply();
    }

    public String getStoredValue(String topic) {
        return this.preferences.getString(topic, null);
    }

    Set<String> getAllKeys() {
        return this.preferences.getAll().keySet();
    }

    /**
     * Only the status changes, so an entry never saved before ends up holding just a status, which
     * refreshRegistrations skips for lacking app_id.
     */
    void updateEntry(String topic, String status) {
        TokenEntry entry = new TokenEntry(getStoredValue(topic));
        entry.setStatus(status);
        this.preferences.edit().putString(topic, entry.toJsonString()).apply();
    }

    /**
     * Stores what a registration was made with, so it can be sent again with a new token.
     */
    void saveEntry(String key, String token, String senderId, String appId, String topic, JSONObject destination, String status) {
        TokenEntry entry = new TokenEntry(getStoredValue(key));
        entry.setRegistration(token, senderId, appId, topic, destination);
        entry.setStatus(status);
        this.preferences.edit().putString(key, entry.toJsonString()).apply();
    }

    void updateAllEntries(String status) {
        // Covers every key returned by getAllKeys except the global token key.
        for (String key : getAllKeys()) {
            if (!"connect.pref.key.fcm.global.token".equals(key)) {
                updateEntry(key, status);
            }
        }
    }
}
