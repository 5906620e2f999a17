/*
 * ProgressNotifier implementation in which every callback passes itself and its arguments to the
 * matching static method of ProgressNotifierDefaults. ServiceLocator stores such an instance
 * through setReportUtils and hands it out from getReportUtils.
 */
package app.features;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import scanner.ProgressNotifier;
import scanner.ProgressNotifierDefaults;

// Every callback falls back to the shared default behaviour.
public final class ReportUtilsImpl implements ProgressNotifier {
    @Override
    public void onScanStarted(Context context) {
        // To customise one scan event, replace its delegation here; the remaining callbacks keep
        // the defaults.
        ProgressNotifierDefaults.onScanStarted(this, context);
    }

    @Override
    public void onScanProgress(Context context, int progress) {
        ProgressNotifierDefaults.onScanProgress(this, context, progress);
    }

    @Override
    public void onScanStopped(Context context) {
        ProgressNotifierDefaults.onScanStopped(this, context);
    }

    @Override
    public void onScanResult(Context context, JSONObject result) {
        ProgressNotifierDefaults.onScanResult(this, context, result);
    }

    @Override
    public void onScanStateChanged(boolean state) {
        ProgressNotifierDefaults.onScanStateChanged(this, state);
    }

    @Override
    public void onProtectionStateChanged(boolean state) {
        ProgressNotifierDefaults.onProtectionStateChanged(this, state);
    }

    @Override
    public void onThreatsReported(ArrayList<?> threats) {
        // The threat list reference is handed over unchanged, with no filtering here.
        ProgressNotifierDefaults.onThreatsReported(this, threats);
    }

    @Override
    public void onScanFinished(Context context) {
        ProgressNotifierDefaults.onScanFinished(this, context);
    }

    @Override
    public void onThreatsFound(Context context, ArrayList<?> threats) {
        ProgressNotifierDefaults.onThreatsFound(this, context, threats);
    }
}
