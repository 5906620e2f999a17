/*
 * Persists dispatch settings for the cloud communication code in a private SharedPreferences file:
 * the server list as a JSON array string, a benchmark interval, the last refresh time and a lazily
 * generated client UUID. getOrCreateInstance must run first with a Context, because getInstance
 * only returns the stored instance and gives null before that. All writes use apply, so they
 * update the in-memory preferences at once and reach disk later.
 */
package com.bd.android.shared.velroro;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.AppSettings;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class BdCloudCommPrefs {

    //----------------------------------------------------------------------------------------------------------
    // Singleton code
    //----------------------------------------------------------------------------------------------------------
    private static BdCloudCommPrefs instance;
    private SharedPreferences prefs = null;
    private String nimbusClientId;

    private BdCloudCommPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
        // The client id is read from the app settings once, at construction, and nothing here
        // updates it afterwards.
        nimbusClientId = AppSettings.INSTANCE.getServerUrl();

        // Drops any leftover client_id entry; client identity is kept under client_uuid.
        if (prefs.contains("client_id")) {
            prefs.edit().remove("client_id").apply();
        }
    }

    /**
     * Returns null until getOrCreateInstance has run.
     */
    static synchronized BdCloudCommPrefs getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls build one instance; once it exists, the context
     * passed later is ignored.
     */
    static synchronized BdCloudCommPrefs getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new BdCloudCommPrefs(context);
        }
        return instance;
    }

    //------------------------------------------------------------------------------------
    //
    //  PUT / POST
    //
    //------------------------------------------------------------------------------------


    void setDispatchList(CopyOnWriteArrayList<String> servers) {
        // Stored as a JSON array string, for example ["a","b"].
        JSONArray jsonArray = new JSONArray(servers);
        prefs.edit().putString("dispatch_list", jsonArray.toString()).apply();
    }

    void setBenchmarkInterval(int benchmarkInterval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("dispatch_benchmark_interval", benchmarkInterval).apply();
    }


    void setLastRefreshTime(long millis) {
        prefs.edit().putLong("dispatch_last_refresh_time", millis).apply();
    }


    //---------------------------------------------------------------------------------------------------------------
    //
    //  GET
    //
    //---------------------------------------------------------------------------------------------------------------

    private Context context;

    int getBenchmarkInterval() {
        // Defaults to 3600 when the key was never written.
        return prefs.getInt("dispatch_benchmark_interval", 3600);
    }

    public Context getContext() {
        return context;
    }


    String getNimbusClientId() {
        return nimbusClientId;
    }


    /**
     * A missing key yields an empty list through the "[]" default; null is returned only when the
     * stored text is not a valid JSON array, and entries that getString rejects are logged and
     * skipped.
     */
    List<String> getDispatchList() {
        List<String> servers = new LinkedList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(prefs.getString("dispatch_list", "[]"));
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                servers.add(jsonArray.getString(i));
            } catch (JSONException e) {
                BdCloudComm.reporterLog("jsonException when reading server list from prefs: " + e.getMessage());
            }
        }
        return servers;
    }


    long getLastRefreshTime() {
        // 0 means no refresh has been recorded.
        return prefs.getLong("dispatch_last_refresh_time", 0);
    }


    /**
     * Synchronized so that two first callers cannot each generate and store a different UUID;
     * apply updates the in-memory map at once, so the read below sees the new value.
     */
    synchronized String getClientUuid() {
        if (!prefs.contains("client_uuid")) {
            SharedPreferences.Editor editor = prefs.edit();
            String uuid = UUID.randomUUID().toString();
            editor.putString("client_uuid", uuid).apply();
        }
        return prefs.getString("client_uuid", null);

    }


}
