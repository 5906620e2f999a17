/*
 * Runs a remotely requested scan of installed apps as a short-lived started service and reports
 * the outcome through ScanManager status messages. onStartCommand checks the intent for the "scan"
 * action and a "command" bundle, then asks ScanManager to start the scan. On success it reports
 * "running" and hands the Scanner singleton a ScanCallback. ScanCallback receives the result list,
 * builds an unresolved-apps summary, reports "idle" and broadcasts the raw list to this package.
 * The fields are set in onStartCommand and read later by the callbacks, so scanManager must be
 * assigned before any callback runs.
 */
package com.lantavia.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.ConnectRequests;
import com.bd.android.shared.BDUtils;
import commands.ScanCommand;
import commands.ScanManager;
import responses.ScanOutcome;

public class BDScanRemoteService extends Service {

    /**
     * Binding is not offered, so the service only works when started with startService, as
     * RemoteScanReceiver does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Engine and listener are filled in for each start command and checked in the startScan
     * callback before the package scan is launched.
     */
    private ScanCallback scanListener = null;
    private Scanner scanEngine = null;

    private ScanCommand scanRequest = null;
    /**
     * Every callback below uses this to send status updates, and each new start command replaces
     * it.
     */
    private ScanManager scanManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A null intent, a missing action or bundle, an action other than "scan", or a bundle
     * ScanManager cannot turn into a command all stop the service at once. START_NOT_STICKY on
     * every path means the system does not restart the service with a null intent after killing
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        final String action = intent.getAction();
        final Bundle commandBundle = intent.getBundleExtra("command");
        if ((action == null) || (commandBundle == null)) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        if (!action.equals("scan")) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        scanRequest = ScanManager.fromBundle(commandBundle);
        if (scanRequest == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        scanEngine = Scanner.getInstance();
        scanListener = new ScanCallback();
        scanManager = new ScanManager(this);
        // The second argument is passed as null. Only after ScanManager reports success is
        // "running" sent and the package scan started, and the results come back through
        // ScanCallback.ResponseScanFinished.
        scanManager.startScan(scanRequest, null, new ScanManager.Callback() {
            @Override
            public void onResult(ScanOutcome outcome) {
                if ((scanEngine != null) && (scanListener != null)) {
                    scanManager.sendStatus("scan", "running", ConnectRequests.buildParams(getPackageName()), null);
                    scanEngine.ScanAllPackages(scanListener);
                } else {
                    // The service stops only after the "idle" status is acknowledged, and a send
                    // error is ignored here.
                    scanManager.sendStatus("scan", "idle", ConnectRequests.buildParams(getPackageName()), new ScanManager.Callback() {
                        @Override
                        public void onResult(ScanOutcome outcome) {
                            stopSelf();
                        }

                        @Override
                        public void onError(String message) {
/* ignore */
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                // On this path the service stops whether or not the "idle" status gets through.
                scanManager.sendStatus("scan", "idle", ConnectRequests.buildParams(getPackageName()), new ScanManager.Callback() {
                    @Override
                    public void onResult(ScanOutcome outcome) {
                        stopSelf();
                    }

                    @Override
                    public void onError(String message) {
                        stopSelf();
                    }
                });
            }
        });
        return Service.START_NOT_STICKY;
    }

    /**
     * Turns the engine's result list into the status reports and the local broadcast.
     */
    private class ScanCallback implements IResponseScan {

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> resultList) {
            // An empty list or a null first entry means there is nothing to report: only "idle" is
            // sent, with no summary and no broadcast.
            if ((resultList == null) || (resultList.size() == 0) || (resultList.get(0) == null)) {
                scanManager.sendStatus("scan", "idle", ConnectRequests.buildParams(getPackageName()), new ScanManager.Callback() {
                    @Override
                    public void onResult(ScanOutcome outcome) {
                        stopSelf();
                    }

                    @Override
                    public void onError(String message) {
/* ignore */
                    }
                });
                return;
            }

            int unresolvedCount = 0;
            // scanned_apps is the full list size, clean entries included, so 30 results with 3
            // flagged give scanned_apps 30 and apps_unresolved 3.
            final int scanCount = resultList.size();
            final JSONArray details = new JSONArray();
            JSONObject statusObj = new JSONObject();
            for (ResultInfo result : resultList) {
                switch (result.result) {
                    // Result code -308 abandons the whole report, even if earlier entries were
                    // already counted. Only "idle" is sent, and neither the summary nor the
                    // broadcast goes out.
                    case -308:
                        scanManager.sendStatus("scan", "idle", ConnectRequests.buildParams(getPackageName()), new ScanManager.Callback() {
                            @Override
                            public void onResult(ScanOutcome outcome) {
                                stopSelf();
                            }

                            @Override
                            public void onError(String message) {
/* ignore */
                            }
                        });
                        return;
                    // Code 0 and any code not listed below are skipped without being counted.
                    case 0:
                        continue;
                    // result types counted as unresolved; details are kept for the first 16 only
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                        unresolvedCount++;
                        // The count keeps growing past 16 while details stop, so 20 flagged apps
                        // give apps_unresolved 20 but only 16 detail objects.
                        if (unresolvedCount > 16) {
                            continue;
                        }
                        JSONObject content = new JSONObject();
                        // A detail that fails to serialise is dropped, but its app is still
                        // counted.
                        try {
                            content.put("path", result.sPackage);
                            content.put("threat", result.sThreatName);
                            details.put(content);
                        } catch (JSONException jex) { /* ignore */
                        }
                        break;
                    default:
                        continue;
                }
            }
            try {
                statusObj.put("apps_unresolved", unresolvedCount);
                statusObj.put("details_unresolved", details);
                statusObj.put("scanned_apps", scanCount);
            } catch (JSONException jex) {
                // A failed put drops the whole summary, but "idle" and the broadcast still follow.
                statusObj = null;
            }
            if (statusObj != null) {
                scanManager.sendStatus("scan", statusObj, ConnectRequests.buildParams(getPackageName()), null);
            }
            // "idle" is sent after the summary, and stopSelf waits for its acknowledgement.
            scanManager.sendStatus("scan", "idle", ConnectRequests.buildParams(getPackageName()), new ScanManager.Callback() {
                @Override
                public void onResult(ScanOutcome outcome) {
                    stopSelf();
                }

                @Override
                public void onError(String message) { /* ignore */
                }
            });
            // setPackage limits delivery of the raw result list to receivers in this app.
            Intent intent = new Intent("com.lantavia.scanner.ON_REMOTE_SCAN_RESULT");
            intent.setPackage(getPackageName());
            intent.putExtra("RESULT_LIST", resultList);
            BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), "BDScanRemoteService.listSize=" + resultList.size());
            sendBroadcast(intent);
        }

        /**
         * Progress is ignored, and only the final list is reported.
         */
        @Override
        public void ResponseScanInProgress(int progress, String path, int totalFiles) {

        }
    }

}
