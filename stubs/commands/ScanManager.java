/*
 * Stand-in for the remote-command client through which a remotely started scan reports to the
 * device-management server (the server is not rebuilt). A push carries the command as JSON text
 * under "command", e.g. {"action":"scan","id":"42"}. Each status sent is kept, in order, for
 * reading back (getSentStatuses), and the callback is answered at once as the server would.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import responses.ScanOutcome;

public class ScanManager {

    public interface Callback {
        void onResult(ScanOutcome outcome);

        void onError(String message);
    }

    private static final List<JSONObject> sentStatuses = new ArrayList<>();

    public ScanManager(Context context) {
    }

    /**
     * @return the command the push carried, or null when it carried none
     */
    public static ScanCommand fromBundle(Bundle extras) {
        String command = extras == null ? null : extras.getString("command");
        if (command == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(command);
            return new ScanCommand(json.optString("action"), json.optString("id"));
        } catch (JSONException e) {
            return null;
        }
    }

    public void startScan(ScanCommand command, JSONObject params, Callback callback) {
        callback.onResult(new ScanOutcome(command.getAction(), "accepted"));
    }

    public void sendStatus(String command, Object status, JSONObject clientInfo, Callback callback) {
        JSONObject sent = new JSONObject();
        try {
            sent.put("command", command);
            sent.put("status", status);
            sent.put("client", clientInfo);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(e.toString());
            }
            return;
        }
        synchronized (sentStatuses) {
            sentStatuses.add(sent);
        }
        if (callback != null) {
            callback.onResult(new ScanOutcome(command, "ok"));
        }
    }

    public static List<JSONObject> getSentStatuses() {
        synchronized (sentStatuses) {
            return new ArrayList<>(sentStatuses);
        }
    }
}
