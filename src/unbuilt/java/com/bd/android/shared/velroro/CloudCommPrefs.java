/*
 * Keeps cloud-communication settings in the "bd.connect" shared preferences behind a process-wide
 * singleton: init builds it once from a Context, and getInstance returns null until init has run.
 * It stores the dispatch server list as JSON array text, the last environment name and refresh
 * time, a benchmark interval and a lazily created client UUID. The server URL is read from
 * CloudSettings once at construction and never refreshed.
 */
package com.bd.android.shared.velroro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.settings.CloudSettings;

class CloudCommPrefs {

    private static CloudCommPrefs instance = null;
    private Context context = null;
    private SharedPreferences prefs;
    private String serverUrl;

    private CloudCommPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("bd.connect", 0);
        serverUrl = CloudSettings.INSTANCE.getServerUrl();

        // Drops any stored client_id entry whenever the singleton is built, which happens once per
        // process.
        if (prefs.contains("client_id")) prefs.edit().remove("client_id").apply();
    }

    static synchronized CloudCommPrefs init(Context context) {
        // Later calls keep the first instance, so a Context passed afterwards is ignored.
        if (instance == null) {
            instance = new CloudCommPrefs(context);
        }

        return instance;
    }

    static synchronized CloudCommPrefs getInstance() {
        return instance;
    }

    int getBenchmarkInterval() {
        // Defaults to 60 * 60 = 3600 when never set.
        return prefs.getInt("dispatch_benchmark_interval", 60 * 60);
    }

    public Context getContext() {
        return context;
    }

    String getServerUrl() {
        return serverUrl;
    }

    List<String> getDispatchList() {
        List<String> dispatchList = new LinkedList<String>();
        JSONArray jsonArray;
        try {
            String jsonString = prefs.getString("dispatch_list", "[]");
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            // An unparseable stored string returns null rather than an empty list, so callers must
            // handle both; a missing key parses as "[]" and gives an empty list.
            return null;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                dispatchList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                // A failing entry is logged and skipped, so the list can be shorter than the
                // stored array.
                BdCloudComm.reporterLog("jsonException when reading server list from prefs: " + e.getMessage());
            }
        }
        return dispatchList;
    }

    String getDispatchLastEnvironmentName() {
        if (!prefs.contains("dispatch_last_environment_name")) {
            return null;
        }
        return prefs.getString("dispatch_last_environment_name", null);
    }

    long getDispatchLastRefreshTime() {
        return prefs.getLong("dispatch_last_refresh_time", 0);
    }

    synchronized String getClientUuid() {
        // Synchronized so two first callers cannot each generate and store a different id; apply
        // updates the in-memory preferences at once, so the read below sees the new value.
        if (!prefs.contains("client_uuid")) {
            String clientUuid = UUID.randomUUID().toString();
            prefs.edit().putString("client_uuid", clientUuid).apply();
        }
        return prefs.getString("client_uuid", null);
    }

    void setDispatchBenchmarkInterval(int interval) {
        prefs.edit().putInt("dispatch_benchmark_interval", interval).apply();
    }

    void setDispatchList(CopyOnWriteArrayList<String> dispatchList) {
        // Stored as JSON text that getDispatchList parses back.
        JSONArray jsonArray = new JSONArray(dispatchList);
        prefs.edit().putString("dispatch_list", jsonArray.toString()).apply();
    }

    void setDispatchLastEnvironmentName(String serverName) {
        prefs.edit().putString("dispatch_last_environment_name", serverName).apply();
    }

    void setDispatchLastRefreshTime(long time) {
        prefs.edit().putLong("dispatch_last_refresh_time", time).apply();
    }
}
