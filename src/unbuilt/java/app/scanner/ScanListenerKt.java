package app.scanner;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import ql.t_2;

/**
 * Default implementations of the {@link ScanEventCallbacks} methods.
 */
public final class ScanListenerKt {
    /**
     * Each default passes its object arguments, with their parameter names, to t_2.e and does
     * nothing more.
     */
    public static void onScanStarted(ScanEventCallbacks receiver, Context context, int scanTypeFlags) {
        t_2.e(context, "context");
    }

    public static void onScanCancelled(ScanEventCallbacks receiver, Context context) {
        t_2.e(context, "context");
    }

    public static void onScanFinished(ScanEventCallbacks receiver, Context context) {
        t_2.e(context, "context");
    }

    public static void onScanPaused(ScanEventCallbacks receiver, Context context) {
        t_2.e(context, "context");
    }

    public static void onTaskSummary(ScanEventCallbacks receiver, Context context,
                              JSONObject taskSummaryJson) {
        t_2.e(context, "context");
        t_2.e(taskSummaryJson, "taskSummary");
    }
    public static void onResultsReady(ScanEventCallbacks receiver, ArrayList arrayList) {
        t_2.e(arrayList, "resultScan");
    }

    public static void onResultsDelivered(ScanEventCallbacks receiver, Context context, ArrayList resultScan) {
        t_2.e(context, "context");
        t_2.e(resultScan, "resultScan");
    }

    /**
     * The two flag-change defaults have empty bodies and do nothing at all.
     */
    public static void onRealtimeChanged(ScanEventCallbacks receiver, boolean enabled) { }

    public static void onAutoScanChanged(ScanEventCallbacks receiver, boolean enabled) { }
}
