/*
 * Turns scan broadcasts and stored preferences into ScanEvent values on one LiveData for the UI.
 * When that LiveData gains an active observer, it registers a progress receiver and a result
 * receiver and replays an initial event built from ScanProgress and preferences. Progress
 * broadcasts become events at once. A result broadcast may be held back on a Handler so the last
 * progress update stays visible first. The receivers and cancelScan share scannedCount,
 * lastProgressTime, pendingRunnable and handler. The setters write ScanPrefs, post to their own
 * LiveData and notify ScanEventCallbacks.
 */
package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.lantavia.android.common.scanner.workers.ScanBackgroundWorker;
import com.lantavia.scanner.Scanner;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.multiprocess.RemoteWorkManager;

import org.greenrobot.eventbus.EventBus;

import app.core.ScanPrefs;
import app.events.ScanResultEvent;
import app.security.ScanComponents;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * A mediator class that makes the interaction between the UI and the scan components more user-friendly
 *
 */

public class ScanManager implements ScanController {

    private static final String TAG = "d";

    /**
     * Held weakly; after construction every use reads it through get() at the moment it is needed.
     */
    private WeakReference<Context> contextRef;

    /**
     * Obtained once from ScanComponents with the constructor's context; every preference read and
     * write in this class goes through it.
     */
    private ScanPrefs settings;

    /**
     * auto scan state, may be set from any thread
     */
    private final MutableLiveData<Boolean> autoScanState;

    /**
     * real time protection state
     */
    private final MutableLiveData<Boolean> updateState;

    /**
     * first scan completion state
     */
    private final MutableLiveData<Boolean> realtimeState;

    private final MutableLiveData<Boolean> backgroundState;

    private ScanListener protectionState = ScanComponents.getScanListener();

    /**
     * Notified through onRealtimeChanged and onBackgroundChanged after the matching preference is
     * written.
     */
    private ScanEventCallbacks statusNotifier = ScanComponents.getScanEventCallbacks();

    /**
     * Holds the state of a scan in progress.
     */
    private ScanProgress resultStore = ScanComponents.getScanProgress();

    /**
     * Its anonymous subclass ties receiver registration to whether any observer is active.
     */
    private MutableLiveData<ScanEvent> scanStateData;

    private Scanner scanner;

    private ScanProgressReceiver progressReceiver;
    private ScanResultReceiver resultReceiver;

    /**
     * Written by the progress receiver and reset to 0 by the result receiver and cancelScan; a
     * lastProgressTime of 0 means no progress since the last reset, which makes the result delay
     * 0.
     */
    private int scannedCount = 0;
    private long lastProgressTime = 0;
    /**
     * Non-null only while a delayed result is waiting on handler.
     */
    private Runnable pendingRunnable = null;
    private Handler handler;

    /**
     * Turns each progress broadcast into a type-2 event and records when it arrived, for the
     * result delay.
     */
    private class ScanProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            int action = intent.getIntExtra("action", -1);
            String packageName = intent.getStringExtra("package");
            int progress = intent.getIntExtra("progress", -1);

            // Actions 1 and 2 are ignored when they carry no package name
            if (packageName == null && (action == 1 ||
                    action == 2)) {
                return;
            }

            // Missing progress defaults to -1, so -1 or 0 is sent as 1.
            if(progress < 1) {
                progress = 1;
            }

            // A missing package, allowed for actions other than 1 and 2, is sent as an empty
            // string, and missing counts are sent as 0.
            dispatchEvent(new ScanEvent(2, action,
                                    packageName == null ? "" : packageName, progress,
                                    intent.getIntExtra("SCANNED_COUNT", 0),
                                    intent.getIntExtra("TO_SCAN_COUNT", 0)));

            // Action-3 updates neither restart the delay window nor overwrite scannedCount; the
            // result receiver itself sends action 3 while it holds a result back.
            if(action != 3) {
                lastProgressTime = SystemClock.elapsedRealtime();
                scannedCount = progress;
            }
        }
    }

    private class ScanResultReceiver extends BroadcastReceiver {

        /**
         * Picks one event in a fixed order: cancel wins over error, error over clean, and
         * otherwise type 8 is sent. A missing error extra counts as an error. Events are dropped
         * when no observer is active, but the preference changes below still run.
         */
        private void handleResult(Intent intent) {
            BDUtils.logDebugInfo(TAG, "delivering scan result...");
            boolean error = intent.getBooleanExtra("error", true);
            int errorCode = intent.getIntExtra("error_code", 0);
            boolean clean = intent.getBooleanExtra("clean", false);
            boolean cancel = intent.getBooleanExtra("cancel", false);
            int count = intent.getIntExtra("total_scanned", 0);

            if (cancel) {
                // The two-argument event stores count as both the scanned and the total count.
                dispatchEventIfActive(new ScanEvent(32, count));

                // A cancel before the first scan completed turns the enabled state back off.
                if(!settings.isFirstScanComplete()) {
                    applyEnabledState(false);
                }
            } else if (error) {
                // This resolves to the (int, int, Integer) constructor, so count becomes the
                // total count and errorCode the error code.
                dispatchEventIfActive(new ScanEvent(16, count, errorCode));
                // EventBus subscribers hear only about error and clean results, whether or not
                // LiveData has observers.
                EventBus.getDefault().post(new ScanResultEvent(16, errorCode));
            } else if (clean) {
                dispatchEventIfActive(new ScanEvent(4, count));
                EventBus.getDefault().post(new ScanResultEvent(4));
            }
            else {
                dispatchEventIfActive(new ScanEvent(8, count));
            }

            // Only a non-cancelled result with no error flag and error code 0, clean or not,
            // enables protection, and only when isScanEnabled() still reports false.
            if (!error && errorCode == 0 && !cancel && !isScanEnabled()) {
                applyEnabledState(true);
            }

        }

        /**
         * Example: progress last seen 1000 ms ago gives a delay of 4250 - 1000 = 3250 ms. With
         * lastProgressTime 0, or more than 4250 ms elapsed, the delay is 0 or negative and the
         * result is handled at once. Cancel results are never delayed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            // The result is held back until 4250 ms have passed since the last progress update
            long delay = 4250L - (lastProgressTime <= 0 ? 4250L :
                    SystemClock.elapsedRealtime() - lastProgressTime);

            if(delay > 0 && !intent.getBooleanExtra("cancel", false)) {
                BDUtils.logDebugInfo(TAG, "delaying with " + delay + " ms the scan result delivery.");
                int count = intent.getIntExtra("total_scanned", 0);
                // While the result waits, this shows the last progress value, with the final count
                // as both scanned and total.
                dispatchEvent(new ScanEvent(2, 3,
                                                "", scannedCount, count, count));

                pendingRunnable = () -> deliverResult(intent);
                // new Handler() binds to the current thread's Looper, which is the main thread for
                // receivers registered without a scheduler, so the delayed handleResult and its
                // setValue calls run there too.
                handler = new Handler();
                handler.postDelayed(pendingRunnable, delay);
            } else {
                BDUtils.logDebugInfo(TAG, "delivering scan result right away");
                handleResult(intent);
            }

            // Reset in both branches so the next scan starts with no delay window; a delayed
            // runnable keeps its own intent.
            scannedCount = 0;
            lastProgressTime = 0;
        }

        private void deliverResult(Intent intent) {
            // Cleared before handling so cancelScan no longer finds a pending result.
            pendingRunnable = null;
            handleResult(intent);
        }
    }

    /**
     * Throws NullPointerException if context is null or Scanner.getInstance() returns null; no
     * receivers are registered until scanStateData becomes active.
     */
    public ScanManager(Context context) {

        contextRef = new WeakReference<>(Objects.requireNonNull(context));

        scanner = Objects.requireNonNull(Scanner.getInstance());

        settings = ScanComponents.getScanPreferences(context);

        // Receivers are registered in onActive() and unregistered in onInactive(), so the two
        // overrides must stay paired. Unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        scanStateData = new MutableLiveData<ScanEvent>() {

            @Override
            protected void onActive() {
                super.onActive();
                // Fresh receivers are created on every activation and replace the fields, so
                // onInactive unregisters the pair from the latest onActive.
                progressReceiver = new ScanProgressReceiver();
                IntentFilter intentFilter = new IntentFilter("com.lantavia.security.info_progress");
                // 4 = RECEIVER_NOT_EXPORTED
                ContextCompat.registerReceiver(contextRef.get(), progressReceiver, intentFilter,
                                    4);

                resultReceiver = new ScanResultReceiver();
                intentFilter = new IntentFilter("com.lantavia.security.info_result");
                ContextCompat.registerReceiver(contextRef.get(), resultReceiver, intentFilter,
                                      4);

                // Dispatch the initial state
                buildInitialEvent();
            }

            @Override
            protected void onInactive() {
                super.onInactive();

                contextRef.get().unregisterReceiver(progressReceiver);
                contextRef.get().unregisterReceiver(resultReceiver);
            }
        };

        // The override lets setAutoScanEnabled be called off the main thread without tripping
        // LiveData's main-thread check on setValue.
        autoScanState = new MutableLiveData<Boolean>(){

            @Override
            public void setValue(Boolean value) {
                // On the main thread the value goes through setValue. From any other thread it
                // goes through postValue.
                if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    super.setValue(value);
                } else {
                    super.postValue(value);
                }

            }
        };

        // updateState and realtimeState are written with postValue, so their setters may run on
        // any thread.
        updateState = new MutableLiveData<>();
        realtimeState = new MutableLiveData<>();
        backgroundState = new MutableLiveData<>();
    }

    /**
     * Replays state for a new observer. A non-zero action type means a scan is underway, and its
     * stored file, progress and counts are re-sent, but nothing is sent if the file is null.
     * Otherwise type 1 is sent when isScanEnabled() is false, else 8 or 4 depending on
     * isAutoScanEnabled().
     */
    private void buildInitialEvent() {

        int actionType = resultStore.getActionType();
        if(actionType != 0) {//scan was in progress
            String currentFile = resultStore.getFile();
            if(currentFile != null) {
                dispatchEvent(new ScanEvent(2, actionType, currentFile, resultStore.getProgress(),
                                            resultStore.getFilesCount(), resultStore.getTotalCount()));
            }
        } else {
            //first scan was not initiated
            if(!isScanEnabled()) {
                // status is inactive
                dispatchEvent(new ScanEvent(1));
            } else {// status is active, unprotected
                if(!isAutoScanEnabled()) {
                    dispatchEvent(new ScanEvent(8));
                } else {
                    dispatchEvent(new ScanEvent(4));
                }
            }
        }
    }

    private void dispatchEvent(ScanEvent event) {
        // setValue must run on the main thread; unlike dispatchEventIfActive, the value is kept
        // with no active observer and delivered once one appears.
        scanStateData.setValue(event);
    }

    /**
     * Unlike dispatchEvent, this posts only while hasActiveObservers() returns true.
     */
    private void dispatchEventIfActive(ScanEvent event) {
        if (scanStateData.hasActiveObservers()) {
            scanStateData.setValue(event);
        }
    }

    /**
     * Method to be called after the first scan is completed, to set the intermediary states
     *
     * @param enabled
     */

    public void applyEnabledState(boolean enabled) {
        // postValue lets this run from any thread; the preference write takes effect before
        // observers see the posted value.
        realtimeState.postValue(enabled);

        settings.setFirstScanComplete(enabled);

        statusNotifier.onRealtimeChanged(enabled);
    }

    @Override
    public void cancelScan() {

        // Clearing these makes a later result broadcast be delivered without delay, unless a new
        // progress broadcast arrives first.
        scannedCount = 0;
        lastProgressTime = 0;

        // If a result is held back, its runnable is removed from the handler and run synchronously
        // on the calling thread, so the real result is delivered and the background work is not
        // cancelled.
        if(pendingRunnable != null && handler != null) {
            BDUtils.logDebugInfo(TAG, "The user canceled scan while the result was detected, but " +
                "delayed,in order to have a nice animation. Deliver the result now.");
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable.run();
            pendingRunnable = null;
        } else {
            BDUtils.logDebugInfo(TAG, "The user pressed canceled the scan. Forwarding to the service...");
            // Uses scan_background_worker_tag, the tag scheduleBackgroundScan puts on its
            // requests.
            ThreatUtils.cancelBackgroundScan(contextRef.get());
        }
    }

    @Override
    public String getLastScanText() {
        return ThreatUtils.getLastScanText(contextRef.get());
    }

    @Override
    public boolean isInternetAvailable() {
        return BDUtils.isInternetOn(contextRef.get());
    }

    @Override
    public androidx.lifecycle.LiveData<ScanEvent> getScanStateLiveData() {
        return scanStateData;
    }

    @Override
    public void scheduleBackgroundScan() {
        // Enqueue ScanBackgroundWorker
        RemoteWorkManager workManager = WorkManagerUtilsKt.getSafeRemoteWMInstance(contextRef.get());

        // Try to cancel any existing ScanBackgroundWorker jobs
        if(ScanBackgroundUtils.hasRunningWorkers(contextRef.get())) {
            // Existing tagged work is cancelled only when ScanBackgroundUtils reports running
            // workers.
            workManager.cancelAllWorkByTag("scan_background_worker_tag");
        }

        // Expedited while quota allows; once quota is exhausted the request runs as ordinary work
        // rather than being rejected.
        OneTimeWorkRequest scanBackgroundWork =
                new OneTimeWorkRequest.Builder(ScanBackgroundWorker.class)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .addTag("scan_background_worker_tag")
                        .build();

        workManager.enqueue(scanBackgroundWork);

        // Sent right after enqueueing, before the worker reports anything; setValue requires the
        // main thread.
        dispatchEvent(new ScanEvent(128));
    }

    @Override
    public boolean isScanEnabled() {

        // Side effect: whenever the one-scan-complete preference is set, each call runs
        // applyEnabledState(true), posting, rewriting the preference and notifying callbacks,
        // before the flag is read.
        if(settings.isOneScanComplete()) {
            applyEnabledState(true);
        }

        return settings.isFirstScanComplete();
    }

    @Override
    public void setRealtimeEnabled(boolean enabled) {
        // isRealtimeEnabled reads back the same preference; unlike applyEnabledState, no callback
        // is notified.
        updateState.postValue(enabled);

        settings.setOnInstallSuccess(enabled);
    }

    @Override
    public boolean isRealtimeEnabled() {
        return settings.isOnInstallSuccess();
    }

    @Override
    public boolean isAutoScanEnabled() {
        // Reads the same preference that setAutoScanEnabled writes.
        return settings.isMalwareListEmpty();
    }


    @Override
    public boolean hasStoragePermission() {
        // Delegates to the Scanner instance captured in the constructor.
        return scanner.hasStoragePermission();
    }

    @Override
    public void setAutoScanEnabled(boolean enabled) {
        // Goes through the overridden setValue, so any thread may call this; the preference is
        // persisted before callbacks are notified.
        autoScanState.setValue(enabled);

        settings.setMalwareListEmpty(enabled);

        statusNotifier.onBackgroundChanged(enabled);
    }
}
