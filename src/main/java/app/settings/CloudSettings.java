/*
 * Singleton facade over two key-value stores taken from HttpClientFactory. The first holds flags,
 * timings, environment and cached lists, and the second holds tokens and service URLs. Getters
 * supply fallbacks so callers rarely see null: an empty string for missing secure values, and
 * fixed defaults for the endpoint, server URL and environment. Lists and the key cache are stored
 * as JSON strings and decoded on every read. setAccessToken also derives the expiration time, and
 * getClientUuid creates its identifier on first use.
 */
package app.settings;

import kotlin.jvm.internal.Intrinsics;

import app.json.JsonObjectWrapper;

import http.HttpClientFactory;

import velroro.jwt.JwtKey;
import velroro.jwt.JwtToken;

import java.util.List;
import java.util.Map;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.StringSerializer;

import kotlinx.serialization.json.Json;

import kotlin.collections.MapsKt;

public final class CloudSettings {
    /**
     * Both stores are assigned once in the static block and read directly by every method, so all
     * callers share them.
     */
    private static final PreferenceStore preferences;
    private static final PreferenceStore securePreferences;
    private static long DEFAULT_TOKEN_TTL = 60L;
    public static final CloudSettings instance;

    private CloudSettings() {};

    public final void setJwtExpirationTime(long value) {
        preferences.putLong("jwt.expiration_time", value);
    }

    public final void setGpnUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        securePreferences.putString("jwt.gpn_url", url);
    }

    public final void setJwtEnabled(boolean value) {
        preferences.putBoolean("jwt.enable_status", value);
    }

    public final void setKeysCache(Map<String, JwtKey> cache) {
        Intrinsics.checkNotNullParameter(cache, "cache");
        PreferenceStore store = preferences;
        Json json = Json.Default;
        json.getSerializersModule();
        // The map is encoded as a JSON object from string keys to JwtKey values, using the same
        // serializer pair that getKeysCache decodes with.
        store.putString("jwt.keys_cache", json.encodeToString(new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, JwtKey.Companion.serializer()), cache));
    }

    public final void setDispatchLastEnvironmentName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        preferences.putString("shared_kmp_dispatch_last_environment_name", name);
    }

    public final void setDispatchLastRefreshTime(long value) {
        preferences.putLong("dispatch_last_refresh_time", value);
    }

    public final void setRefreshEndpoint(String endpoint) {
        Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        preferences.putString("jwt.refresh_endpoint", endpoint);
    }

    public final void setRefreshToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        securePreferences.putString("jwt.refresh_token", token);
    }

    public final void setServerEnvironment(ServerEnvironment serverEnvironment) {
        Intrinsics.checkNotNullParameter(serverEnvironment, "serverEnvironment");
        PreferenceStore store = preferences;
        store.putString("server_environment", serverEnvironment.getEnvironment().name());
        store.putString("server_url", serverEnvironment.getUrl());
    }

    public final void setStrongdnsUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        securePreferences.putString("jwt.strongdns_url", url);
    }

    public final void clearAccessToken() {
        // Clearing goes through HttpClientFactory.removeKey, while removeAccessToken below calls
        // remove on the store directly.
        HttpClientFactory.removeKey(securePreferences, "jwt.access_token");
    }

    public final void clearRefreshToken() {
        HttpClientFactory.removeKey(securePreferences, "jwt.refresh_token");
    }

    public final String getAccessToken() {
        String token = securePreferences.getString("jwt.access_token");
        if (token == null) {
            token = "";
        }
        return token;
    }

    public final int getDispatchBenchmarkInterval() {
        // Defaults to 3600 when nothing has been stored.
        return preferences.getInt("dispatch_benchmark_interval", 3600);
    }

    public final String getConnectUrl() {
        String url = securePreferences.getString("jwt.connect_url");
        if (url == null) {
            url = "";
        }
        return url;
    }

    public final boolean isDebugMode() {
        return preferences.getBoolean("debug_mode", false);
    }

    public final List<String> getDispatchList() {
        Json json = JsonObjectWrapper.Companion.getJson();
        String stored = preferences.getString("dispatch_list");
        if (stored == null) {
            // A missing list is decoded from an empty JSON array, so the result is an empty list
            // rather than null.
            stored = "[]";
        }
        json.getSerializersModule();
        return (List<String>) json.decodeFromString(new ArrayListSerializer<>(StringSerializer.INSTANCE), stored);
    }

    public final Environment2 getServerEnvironment() {
        String name = preferences.getString("server_environment");
        if (name == null) {
            name = Environment2.PRODUCTION.name();
        }
        // A missing key falls back to PRODUCTION, but valueOf throws IllegalArgumentException when
        // the stored text matches no constant.
        return Environment2.valueOf(name);
    }

    public final String getGpnUrl() {
        String url = securePreferences.getString("jwt.gpn_url");
        if (url == null) {
            url = "";
        }
        return url;
    }

    public final boolean isJwtEnabled() {
        return preferences.getBoolean("jwt.enable_status", false);
    }

    public final Map<String, JwtKey> getKeysCache() {
        Map<String, JwtKey> keys;
        String cached;
        PreferenceStore store;
        store = preferences;
        cached = store.getString("jwt.keys_cache");
        if (cached == null) {
            // With no cache this returns an empty map. A stored string that fails to decode reaches
            // the same value through the catch below, so decoding errors never reach callers.
            return MapsKt.emptyMap();
        }
        try {
            Json json = JsonObjectWrapper.Companion.getJson();
            json.getSerializersModule();
            keys = (Map<String, JwtKey>) json.decodeFromString(new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, JwtKey.Companion.serializer()), cached);
        } catch (Exception e) {
            keys = MapsKt.emptyMap();
        }
        return keys;
    }

    public final String getDispatchLastEnvironmentName() {
        // Unlike the other getters, this one returns null for an absent key instead of
        // substituting a default.
        return preferences.contains("shared_kmp_dispatch_last_environment_name")
                ? preferences.getString("shared_kmp_dispatch_last_environment_name")
                : null;
    }

    public final long getDispatchLastRefreshTime() {
        return preferences.getLong("dispatch_last_refresh_time", 0L);
    }

    public final String getClientUuid() {
        PreferenceStore store = preferences;
        String uuid = store.getString("client_uuid");
        if (uuid == null) {
            uuid = "";
        }
        CharSequence sequence = uuid;
        // A missing or empty id triggers generation. For example, a stored empty string has length
        // 0, so a random UUID is written and then read back, and later calls
        // return that same stored id.
        if (sequence.length() == 0) {
            store.putString("client_uuid", kotlin.uuid.Uuid.Companion.random().toString());
        }

        String result = store.getString("client_uuid");
        if (result == null) {
            result = "";
        }
        return result;
    }

    public final String getRefreshEndpoint() {
        String endpoint = preferences.getString("jwt.refresh_endpoint");
        if (endpoint == null) {
            // Relative path used when no refresh endpoint has been set.
            endpoint = "/connect/auth/v1/tokens";
        }
        return endpoint;
    }

    public final String getRefreshToken() {
        String token = securePreferences.getString("jwt.refresh_token");
        if (token == null) {
            token = "";
        }
        return token;
    }

    public final ServerEnvironment getServerEnvironmentConfig() {
        PreferenceStore store = preferences;
        String name = store.getString("server_environment");
        if (name == null) {
            name = Environment2.PRODUCTION.name();
        }

        String url = store.getString("server_url");
        if (url == null) {
            url = "https://cloud.vendor.example";
        }
        // Applies the same fallbacks as getServerEnvironment and getServerUrl, so the pair matches
        // what those two return separately.
        return new ServerEnvironment(Environment2.valueOf(name), url);
    }

    public final String getServerUrl() {
        String url = preferences.getString("server_url");
        if (url == null) {
            url = "https://cloud.vendor.example";
        }
        return url;
    }

    public final boolean hasAccessToken() {
        CharSequence token = getAccessToken();
        // True only for a non-empty stored token, because getAccessToken turns a missing token
        // into an empty string, which counts as absent.
        return token.length() > 0;
    }

    public final void removeAccessToken() {
        securePreferences.remove("jwt.access_token");
    }

    public final void removeRefreshToken() {
        securePreferences.remove("jwt.refresh_token");
    }

    public final void setAccessToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        // The raw token is stored before parsing, so a token that fails to parse is still kept.
        // Only a valid one updates jwt.expiration_time with its expiration.
        securePreferences.putString("jwt.access_token", token);
        JwtToken jwtToken = JwtToken.Companion.create(token, JwtToken.TokenType.ACCESS);
        if (jwtToken.parse()) {
            setJwtExpirationTime(jwtToken.getExpiration());
        }
    }

    public final void setDispatchBenchmarkInterval(int value) {
        preferences.putInt("dispatch_benchmark_interval", value);
    }

    public final void setConnectUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        securePreferences.putString("jwt.connect_url", url);
    }

    public final void setDebugMode(boolean value) {
        preferences.putBoolean("debug_mode", value);
    }

    public final void setDispatchList(List<String> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        Json json = Json.Default;
        json.getSerializersModule();
        // Encoded with the same string-list serializer that getDispatchList decodes with, so the
        // stored form round-trips.
        String encoded = json.encodeToString(new ArrayListSerializer<>(StringSerializer.INSTANCE), list);
        preferences.putString("dispatch_list", encoded);
    }

    static {
        // instance is created first. The private constructor touches neither store, so it does not
        // matter that both are assigned afterwards.
        instance = new CloudSettings();

        PreferenceStore store = HttpClientFactory.getPreferences();
        preferences = store;
        securePreferences = HttpClientFactory.getStore();
    }
}
