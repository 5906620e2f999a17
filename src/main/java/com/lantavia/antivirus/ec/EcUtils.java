/*
 * Turns scanner and preference state into the values EventTracker sends. mapInfectionCounts
 * expands a count per status into a fixed set of label keys. reportSettings takes a snapshot of
 * five settings and reports each as a setting change, either once at setup through initialSetup or
 * on each keep-alive alarm through keepAliveSetup. reportOnceIfNeeded sends the install event a
 * single time.
 */
package com.lantavia.antivirus.ec;

import com.bd.android.shared.notifications.NotificationsUtils;
import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.settings.ThemeChoiceDialogFragment;
import com.lantavia.scanner.Scanner;

import java.util.ArrayList;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class EcUtils {
    /**
     * Raw status names map to event keys; only these ten statuses ever appear in on-demand scan
     * events.
     */
    private static final Map<String, String> statusLabels = MapsKt.mapOf(TuplesKt.to("malicious", "avfree_status_malicious"), TuplesKt.to("ransomware", "avfree_status_ransomware"), TuplesKt.to("pua", "avfree_status_pua"), TuplesKt.to("adware", "avfree_status_adware"), TuplesKt.to("monitor", "avfree_status_monitor"), TuplesKt.to("obfuscated", "avfree_status_obfuscated"), TuplesKt.to("banker", "avfree_status_banker"), TuplesKt.to("coinminer", "avfree_status_coinminer"), TuplesKt.to("hidden", "avfree_status_hidden"), TuplesKt.to("untrusted", "avfree_status_untrusted"));

    /**
     * Walks the labels, not the input, so keys missing from statusLabels are ignored and absent
     * statuses count 0; for {"pua": 3} the result has avfree_status_pua = "3" and the other nine
     * at "0".
     */
    public static final Map<String, String> mapInfectionCounts(Map<String, Integer> infectionsMap) {
        Intrinsics.checkNotNullParameter(infectionsMap, "infectionsMap");
        Map<String, String> map = statusLabels;
        ArrayList arrayList = new ArrayList(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Integer count = infectionsMap.get(entry.getKey());
            arrayList.add(TuplesKt.to(entry.getValue(), String.valueOf(count != null ? count.intValue() : 0)));
        }
        return MapsKt.toMap(arrayList);
    }

    public static final void keepAliveSetup() {
        reportSettings(2);
    }

    public static final void reportOnceIfNeeded() {
        AppPreferences settingsManager = AppServices.getPreferences();
        // All three conditions must hold; the flag is set only after sending, so later calls skip
        // the event, while a throw from trackSensorInstalled leaves it unset.
        if (!settingsManager.isInstallTracked() && settingsManager.isEulaAccepted() && settingsManager.getInstallReferrer()) {
            AppServices.getEcManager().trackSensorInstalled();
            settingsManager.markInstallTracked();
        }
    }

    // source: 1 for the initial report, 2 for the periodic keep-alive report
    public static final void reportSettings(int source) {
        // Only source 1 sets the initial-settings flag; any source other than 1 or 2 still
        // reports, with an empty name.
        String sourceName;
        if (source == 1) {
            AppServices.getPreferences().setInitialSettingsTracked(true);
            sourceName = "initial_setting";
        } else if (source != 2) {
            sourceName = "";
        } else {
            sourceName = "keep_alive_setting";
        }
        EventTracker eventTrackerInstance = EventTracker.Companion.getInstance();
        boolean scanStorageStatus = Scanner.getInstance().getScanStorageStatus();
        // Without storage permission the value is OFF_no_permissions, whatever the stored status.
        String storageScanValue = "OFF_no_permissions";
        if (Scanner.getInstance().hasStoragePermission()) {
            storageScanValue = settingValue(scanStorageStatus);
        }
        // Each setting goes out as its own event, with sourceName as the last argument.
        eventTrackerInstance.trackSettingChanged("storage_scan", storageScanValue, sourceName);
        eventTrackerInstance.trackSettingChanged("send_reports", settingValue(AppServices.getPreferences().isEulaAcceptedAndVerified()), sourceName);
        eventTrackerInstance.trackSettingChanged("upload_apps", settingValue(Scanner.getInstance().getUploadStatus()), sourceName);
        eventTrackerInstance.trackSettingChanged("theme", ThemeChoiceDialogFragment.Companion.getThemeValue(), sourceName);
        eventTrackerInstance.trackSettingChanged("allow_notifications", settingValue(NotificationsUtils.hasNotificationsEnabled(BDApplication.instance)), sourceName);
    }

    public static final void initialSetup() {
        reportSettings(1);
    }

    /**
     * Booleans map to the ON and OFF values that trackSettingChange splits on.
     */
    public static final String settingValue(boolean z) {
        return z ? "ON" : "OFF";
    }
}
