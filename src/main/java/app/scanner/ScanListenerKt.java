/*
 * Static default bodies for the ScanEventCallbacks methods, each taking the callbacks object as
 * its first argument and never using it. The bodies only run Kotlin's null checks on the context
 * argument, so calling a default has no effect beyond possibly throwing.
 */
package app.scanner;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Default implementations of the {@link ScanEventCallbacks} methods.
 */
public final class ScanListenerKt {
    /**
     * Each default passes its non-null object arguments, with their parameter names, to Intrinsics.checkNotNullParameter and does
     * nothing more; the summary and result lists may be null.
     */
    public static void onScanError(ScanEventCallbacks receiver, Context context, int scanTypeFlags) {
        // Intrinsics.checkNotNullParameter throws when context is null, naming the parameter
        // "context" in the message.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static void onResultsCleared(ScanEventCallbacks receiver, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static void onScanEnd(ScanEventCallbacks receiver, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static void onScanStart(ScanEventCallbacks receiver, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public static void onTaskSummary(ScanEventCallbacks receiver, Context context,
                              JSONObject taskSummaryJson) {
        Intrinsics.checkNotNullParameter(context, "context");
    }
    /**
     * Has no Context parameter, so nothing is checked and any list, including null, is accepted.
     */
    public static void onResultsReady(ScanEventCallbacks receiver, ArrayList arrayList) {
    }

    public static void onResultsUpdated(ScanEventCallbacks receiver, Context context, ArrayList resultScan) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * The two toggle defaults have no object arguments, so their bodies are empty.
     */
    public static void onRealtimeChanged(ScanEventCallbacks receiver, boolean enabled) { }

    public static void onBackgroundChanged(ScanEventCallbacks receiver, boolean enabled) { }
}
