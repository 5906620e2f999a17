package com.bd.android.shared;

import android.content.Context;

import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.bd.android.shared.velroro.BdCloudComm;
import com.bd.android.shared.velroro.BdCloudCommResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * Sends a delayed action's cloud request, and schedules the action again when it could not be
 * sent.
 */
public final class RequestSender {
    private static final String TAG = "RequestSender";

    private RequestSender() {
    }

    /**
     * The request's HTTP status, or -1 when there is no server to send it to.
     */
    public static int sendRequest(String service, String method, JSONObject params, JSONObject account) {
        BdCloudCommResponse response = new BdCloudComm().request(service, method, params, account);
        return response == null ? -1 : response.getHttpResponseCode();
    }

    /**
     * Broadcasts the action again in an hour once the device is online, with the same payload; a
     * newer one replaces a pending one.
     */
    public static void scheduleDelayedAction(Context context, String action, String service, String method,
                                             String appId, JSONObject params) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("service", service);
            payload.put("method", method);
            payload.put("app_id", appId);
            payload.put("payload", params);
            BDTaskScheduler.getInstance(context).scheduleOneOffTask(0, action, payload.toString(),
                    TimeUnit.HOURS.toSeconds(1), true, true);
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, "scheduleDelayedAction(..) " + e.getMessage());
        }
    }
}
