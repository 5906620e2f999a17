package com.bd.android.shared.velroro;

import android.content.Context;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppSettings;
import velroro.SharedCloudComm;

/**
 * The app's front to the cloud: JSON-RPC requests to a service on the dispatch servers, plain
 * posts and file uploads to given URLs. init(Context) must run once first (it creates the
 * "bd.connect" preferences the requests read). The dispatch server list is kept in those
 * preferences; SharedCloudComm refreshes it from "bdnc/config" at most once per benchmark interval.
 */
public class BdCloudComm {

    /**
     * Receives the answer of an asynchronous upload.
     */
    public interface ResponseCallback {
        void onResponseCallback(BdCloudCommResponse response);
    }

    private final BdCloudCommRequester requester = new BdCloudCommRequester();
    private boolean serverPinned = false;

    public static synchronized void init(Context context) {
        BdCloudCommPrefs.getOrCreateInstance(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return BdCloudCommPrefs.getInstance() != null;
    }

    static String getNimbusClientId() {
        BdCloudCommPrefs prefs = BdCloudCommPrefs.getInstance();
        return prefs == null ? null : prefs.getNimbusClientId();
    }

    static void report(Throwable throwable) {
        ICrashReporter reporter = SharedUtils.getCrashReporter();
        if (reporter != null) {
            reporter.report(throwable);
        }
    }

    static void reporterLog(String message) {
        ICrashReporter reporter = SharedUtils.getCrashReporter();
        if (reporter != null) {
            reporter.log(message);
        }
    }

    /**
     * Starts with the saved dispatch list, or the configured server when none is saved.
     */
    public BdCloudComm() {
        List<String> servers = BdCloudCommPrefs.getInstance().getDispatchList();
        if (servers == null || servers.isEmpty()) {
            servers = Collections.singletonList(defaultServer());
        }
        requester.setServers(servers);
    }

    private static String defaultServer() {
        return velroro.CloudCommUtils.instance.validateServerName(AppSettings.INSTANCE.getServerUrl());
    }

    /**
     * Sends every later request of this object to that server only, with no list refresh.
     */
    public void setServerName(String serverName) {
        serverPinned = true;
        requester.setServers(Collections.singletonList(serverName));
    }

    /**
     * Sends a JSON-RPC 2.0 request (id 1) to the service; connectSource goes into the params as
     * "connect_source". Null only when there is no server to send to.
     */
    public BdCloudCommResponse request(String service, String method, JSONObject params, JSONObject connectSource) {
        refreshServers();
        JSONObject body = new JSONObject();
        try {
            JSONObject rpcParams = params == null ? new JSONObject() : params;
            if (connectSource != null) {
                rpcParams.put("connect_source", connectSource);
            }
            body.put("id", 1);
            body.put("jsonrpc", "2.0");
            body.put("method", method);
            body.put("params", rpcParams);
        } catch (JSONException e) {
            report(e);
        }
        return requester.sendJson(service, body.toString());
    }

    /**
     * Posts an empty body to the URL with the given headers.
     */
    public BdCloudCommResponse requestPostToPlainHttp(String url, Map<String, String> headers) {
        return requester.postForm(url, headers);
    }

    /**
     * Uploads the file as the request body to the URL.
     */
    public BdCloudCommResponse requestToNonDefaultUrl(String url, File file) {
        return CloudCommClient.getInstance().uploadFile(url, file, null, false);
    }

    /**
     * Refreshes the server list through SharedCloudComm (from "bdnc/config" once the benchmark
     * interval has passed, kept in the dispatch list both read) and sends to the saved list.
     */
    private void refreshServers() {
        if (serverPinned) {
            return;
        }
        new SharedCloudComm().refreshServersBlocking();
        List<String> servers = BdCloudCommPrefs.getInstance().getDispatchList();
        if (servers != null && !servers.isEmpty()) {
            requester.setServers(servers);
        }
    }
}
