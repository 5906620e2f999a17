/*
 * ScanEventCallbacks (the scanner's ProgressNotifier) implementation in which every callback
 * passes itself and its arguments to the matching static method of ScanListenerKt. ServiceLocator stores such an instance
 * through setReportUtils and hands it out from getReportUtils.
 */
package app.features;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import app.scanner.ScanEventCallbacks;
import app.scanner.ScanListenerKt;

// Every callback falls back to the shared default behaviour.
public final class ReportUtilsImpl implements ScanEventCallbacks {
    @Override
    public void onScanStart(Context context) {
        // To customise one scan event, replace its delegation here; the remaining callbacks keep
        // the defaults.
        ScanListenerKt.onScanStart(this, context);
    }

    @Override
    public void onScanError(Context context, int progress) {
        ScanListenerKt.onScanError(this, context, progress);
    }

    @Override
    public void onResultsCleared(Context context) {
        ScanListenerKt.onResultsCleared(this, context);
    }

    @Override
    public void onTaskSummary(Context context, JSONObject result) {
        ScanListenerKt.onTaskSummary(this, context, result);
    }

    @Override
    public void onRealtimeChanged(boolean state) {
        ScanListenerKt.onRealtimeChanged(this, state);
    }

    @Override
    public void onBackgroundChanged(boolean state) {
        ScanListenerKt.onBackgroundChanged(this, state);
    }

    @Override
    public void onResultsReady(ArrayList<?> threats) {
        // The threat list reference is handed over unchanged, with no filtering here.
        ScanListenerKt.onResultsReady(this, threats);
    }

    @Override
    public void onScanEnd(Context context) {
        ScanListenerKt.onScanEnd(this, context);
    }

    @Override
    public void onResultsUpdated(Context context, ArrayList<?> threats) {
        ScanListenerKt.onResultsUpdated(this, context, threats);
    }
}
