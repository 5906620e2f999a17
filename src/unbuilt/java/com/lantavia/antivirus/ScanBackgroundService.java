/*
 * Runs a scan started from the UI and keeps a status notification for it. A "scanning" start
 * command gets the shared scanner, starts a full or app-only scan with a ServiceScanListener, and
 * prepares a notification whose tap reopens ScanActivity. Progress comes back through
 * broadcastProgress, which stores progress, package and state for bound clients, broadcasts
 * "info_progress" and refreshes the notification on a new thread. Final results go to
 * onScanResults, which splits them into infected and clean lists, stores the infected ones in
 * MalwareManager and calls sendResult to broadcast "info_result" and turn the notification into a
 * link to ResultActivity. releaseScanner detaches the listener when the task is removed or the
 * service is destroyed.
 */
package com.lantavia.antivirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.bx;
import android.util.Log;
import android.view.View;

import com.lantavia.scanner.RawScanResult;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import utils.DeviceInfo;

public class ScanBackgroundService extends Service
{
    /**
     * Listener handed to the scanner in onStartCommand; releaseScanner removes it so the scanner
     * no longer calls back into this service.
     */
    private ServiceScanListener scanListener = null;

    /**
     * Set only on the first "scanning" command; once it is non-null, later or redelivered commands
     * rebuild the notification but do not start a second scan.
     */
    private com.lantavia.scanner.Scanner scanner = null;

    NotificationManager notificationManager = null;
    /**
     * Only one of compatBuilder and notification is built, chosen by API level; when both are
     * null, broadcastProgress and sendResult skip every notification update.
     */
    bx compatBuilder = null;

    Notification notification = null;

    // preferences
    private Preferences prefs = null;

    /**
     * Filled by onScanResults before sendResult runs for an infected result, because sendResult
     * reads it to choose the threat wording.
     */
    private ArrayList infectedList = null;
    private MalwareManager resultStore = null;

    /**
     * -1 means no progress reported yet; onCreate resets it, and broadcastProgress overwrites it
     * with each report.
     */
    private int progress = -1;
    private String currentPackage = null;
    /**
     * 1 after a start command is accepted, 0 after a refused start, failed setup or release,
     * otherwise the last act passed to broadcastProgress.
     */
    int state = 1;

    @Override
    public IBinder onBind(Intent arg)
    {

        // Every bind gets the same binder instance, which wraps this service so clients can read
        // progress, package and state.
        return binder;
    }

    /**
     * Field initializers run at construction, before onBind can be called, so binder is never null
     * when returned.
     */
    private final IBinder binder = new ScanBinder(this);

    public int getProgress()
    {
        return progress;
    }

    public String getCurrentPackage()
    {
        return currentPackage;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Sets state to 0 even when no listener exists; the listener is dropped even if no scanner was
     * ever obtained, so a later start creates a fresh one.
     */
    public void releaseScanner()
    {
        state = 0;

        if (scanListener != null) {
            if (scanner != null)
                scanner.removeListener(scanListener);
            scanListener = null;
        }

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        prefs = Preferences.getInstance();
        resultStore = MalwareManager.getInstance();
        // Clears progress, package and state so bound clients see an idle service until a scan
        // reports.
        progress = -1;
        currentPackage = null;
        state = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or missing action cannot select any work, so the service stops and reports
        // state 0.
        if (intent == null) {
            stopSelf();
            state = 0;
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            stopSelf();
            state = 0;
            return START_NOT_STICKY;
        }

        // Any other non-null action skips setup but still falls through to state 1 and
        // START_REDELIVER_INTENT.
        if (action.equals("scanning")) {
            try {

                // Uses the application-wide manager when it exists and falls back to the system
                // service otherwise.
                notificationManager = BDApplication.instance.notificationManager;
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (scanListener == null)
                    scanListener = new ServiceScanListener(this);
                if (scanner == null) {
                    BDApplication.instance.initScanner();
                    scanner = com.lantavia.scanner.Scanner.getInstance();

                    // The storage setting decides between a full scan that includes storage and an
                    // app-only scan.
                    if (scanner.isStorageScanEnabled()) {
                        scanner.startFullScan(scanListener);
                    } else {
                        scanner.startAppScan(scanListener);
                    }
                    AppUtils.updateScanStatus(this);
                }

                Intent notifIntent = new Intent(this, ScanActivity.class);
                notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notifIntent.setAction("CONTINUE_SCAN");
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for request code 0, so
                // the notification always carries the "CONTINUE_SCAN" intent built here.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);


                // Below ICE_CREAM_SANDWICH a Notification object is built directly; otherwise
                // compatBuilder is used. The notification is not posted here.
                if (DeviceInfo.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    notification = new Notification(
                            R.drawable.icon_status, getString(R.string.app_name_device_menu),
                            System.currentTimeMillis());
                    notification.contentIntent = pendingIntent;
                } else {
                    compatBuilder = new bx(
                            this);
                    compatBuilder.a(R.drawable.icon_status);
                    compatBuilder.a(pendingIntent);
                    compatBuilder.a(getString(R.string.app_name_device_menu));
                    compatBuilder.b(getString(R.string.notification_scan_in_progress));
                }
            } catch (com.bd.android.shared.InitializationException e) {
                // Scanner setup failed: the failure is reported, an error result with code -1 is
                // broadcast, and the service stops without a scan.
                FirebaseCrash.report(e);
                sendResult(false, true, -1, false);
                stopSelf();
                state = 0;
                return START_NOT_STICKY;

            }
        }

        state = 1;
        // START_REDELIVER_INTENT makes the system pass this intent again if the process is killed;
        // a new instance has no scanner yet, so the scan restarts.
        return START_REDELIVER_INTENT;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        if (scanner instanceof com.lantavia.antimalware.MalwareScanner)
        {
            com.lantavia.antimalware.MalwareHelper.stopScanning(this);
        }
        releaseScanner();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        releaseScanner();
    }

    /*Helper functions*/

    final void broadcastProgress(int act, String pkg, int s)
    {
        // Stores the values first so getProgress, getCurrentPackage and getState match what the
        // broadcast carries.
        progress = s;
        currentPackage = pkg;
        state = act;

        Intent intent = new Intent("info_progress");

        intent.putExtra("action", act);
        intent.putExtra("package", pkg);
        intent.putExtra("progress", s);

        sendBroadcast(intent);

        // update the notification only if one was built
        if (notification != null || compatBuilder != null)
        {
            // Each progress report starts its own ProgressNotifier thread, so notification updates
            // do not block the caller.
            Thread thr = new Thread(new ProgressNotifier(this, s));
            thr.start();
        }
    }

    private void writeLog(ArrayList results, String category)
    {
        // Runs only in debug builds; it appends to scan.txt at the external storage root, one line
        // per item: the path for type 1 items, otherwise the package name.
        if (DeviceInfo.debug == false)
            return;
        //save results to file
        FileWriter out = null;
        try {
            File external = Environment.getExternalStorageDirectory();
            File file = new File(external.getAbsolutePath(), "scan.txt");
            out = new FileWriter(

                file, true);

            out.write(category + "\n\n");
            for (Iterator itResults = results.iterator(); itResults.hasNext();) {
                ResultItem result = (ResultItem) itResults.next();

                if (result == null) {
                    // A null item ends the write at that point and skips the trailing blank line.
                    return;
                }
                if (result.type == 1) {
                    out.write(result.path);
                } else {
                    out.write(result.packageName);
                }

                out.write("\n");
            }
            out.write("\n");
            out.close();
        } catch (IOException e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                }
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                }
            }
        }

    }

    /* Broadcasting Functions */

    private void sendResult(boolean canceled, boolean error, int errorCode, boolean clean)
    {
        // The broadcast always goes out first, so listeners learn the outcome even when no
        // notification was built.
        Intent intent = new Intent("info_result");

        intent.putExtra("error", error);
        intent.putExtra("errorcode", errorCode);
        intent.putExtra("cancel", canceled);
        intent.putExtra("clean", clean);
        sendBroadcast(intent);

        String status = null;
        // A canceled scan removes notification 8474 and builds no ResultActivity link.
        if (canceled) {
            Log.d("notification", "canceling notification");
            AppUtils2.cancelNotification(8474);
            return;
        } else {
            Intent notifIntent = new Intent(this, ResultActivity.class);
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (error) {
                // An error marks the scan as not completed, and ResultActivity receives the error
                // code.
                prefs.setScanCompleted(false);
                notifIntent.putExtra("error", error);
                notifIntent.putExtra("errorcode", errorCode);

                status = getString(R.string.notification_scan_finished_error);
            } else {
                notifIntent.putExtra("error", error);

                if (clean) {
                    notifIntent.putExtra("clean", clean);
                    status = getString(R.string.notification_scan_finished_safe);
                } else {
                    notifIntent.putExtra("clean", clean);

                    // Threat bits are checked in the order 1, 8, 2, 4, so t = 6 (bits 2 and 4)
                    // reports aggressive adware. If none of these bits is set, status stays null.
                    int t = AppUtils.getThreatFlags(infectedList);

                    if ((t & 1) != 0)
                        status = getString(R.string.notification_scan_finished_infected, getString(R.string.malware));
                    else if ((t & 8) != 0)
                        status = getString(R.string.notification_scan_finished_infected, getString(R.string.pua));
                    else if ((t & 2) != 0)
                        status = getString(R.string.notification_scan_finished_infected, getString(R.string.aggresive_adware));
                    else if ((t & 4) != 0)
                        status = getString(R.string.notification_scan_finished_infected, getString(R.string.adware));
                }
            }
            // Built before the check below so both notification paths get the same ResultActivity
            // intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (notification != null || compatBuilder != null) {
                if (DeviceInfo.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    notification.contentIntent = pendingIntent;
                    // Clears the ongoing flag and sets auto-cancel so the finished notification
                    // can be dismissed and disappears when tapped.
                    notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    String notificationText = "";
                    if (status != null)
                        notificationText = status;

                    // On this path the notification is posted only when it has a content view;
                    // otherwise the result does not reach the notification.
                    if (notification.contentView != null) {
                        try {
                            notification.contentView.setTextViewText(R.id.progress_text, notificationText);
                            notification.contentView.setViewVisibility(R.id.status_progress, View.GONE);
                        } catch (Exception e) {
                            FirebaseCrash.report(e);

                            com.bd.android.shared.Logger.log((new StringBuilder()).append("Error in BroadcastResultInfo - ScanBackgroundService : ").append(e.toString()).toString());
                        }
                        notificationManager.notify(8474, notification);
                    }
                } else
                {
                    compatBuilder.a(pendingIntent);
                    compatBuilder.b(status);
                    compatBuilder.a(0, 0, false);
                    compatBuilder.c("");
                    compatBuilder.b(true);
                    compatBuilder.a(false);
                    // Posting under the same id 8474 replaces the in-progress notification with
                    // the result.
                    notificationManager.notify(8474, compatBuilder.a());
                }
            }

        }
    }

    final void onScanResults(ArrayList resultArray)
    {
        RawScanResult rawResult;
        // A null or empty list is reported as an error with code 0, and a null first element as an
        // error with code -1; nothing is stored in either case.
        if (resultArray == null || resultArray.size() == 0) {
            // no results at all
            sendResult(false, true, 0, false);
            return;
        }

        if (resultArray.get(0) == null) {
            sendResult(false, true, -1, false);
            return;
        }
        infectedList = new ArrayList();

        ArrayList cleanList = new ArrayList();
        // Null entries are skipped. Any error code aborts at once with that code, before the scan
        // time or results are saved. Results that match no case are ignored.
        for (Iterator it = resultArray.iterator(); it.hasNext();) {
            rawResult = (RawScanResult) it.next();
            if (rawResult == null)
                continue;

            int result = rawResult.result;

            if (AppUtils2.isErrorCode(result)) {
                sendResult(false, true, result, false);
                return;
            }

            switch (result) {
                case 1:
                case 2:
                case 4:
                case 8:
                {
                    ResultItem file = new ResultItem(Objects.requireNonNull(resultStore));
                    file.name = rawResult.name;

                    // A target starting with "/" is a file path (type 1); any other target is
                    // treated as a package name (type 0).
                    if (rawResult.target.startsWith("/")) {
                        file.type = 1;
                        file.path = rawResult.target;
                    } else {
                        file.type = 0;
                        file.packageName = rawResult.target;
                    }
                    file.result = rawResult.result;
                    infectedList.add(file);
                }
                break;


                // -308 ends processing as a cancellation: the cancel result is broadcast and the
                // scan status refreshed, but no time or results are saved.
                case -308:
                {
                    sendResult(true, false, result, false);
                    AppUtils.updateScanStatus(this);
                }

                return;

                case 0:
                {
                    // Clean entries with neither target nor name carry nothing to log and are
                    // dropped; a null target is stored as a package name.
                    if (rawResult.target != null || rawResult.name != null) {
                        ResultItem file = new ResultItem(Objects.requireNonNull(resultStore));
                        file.name = rawResult.name;

                        if (rawResult.target != null && rawResult.target.startsWith("/")) {
                            file.type = 1;
                            file.path = rawResult.target;
                        } else {
                            file.type = 0;
                            file.packageName = rawResult.target;
                        }
                        file.result = rawResult.result;
                        cleanList.add(file);
                    }
                }
                break;
            }

        }

        // Reached only when no error or cancellation interrupted the loop, so only fully processed
        // scans update the scan time and completion flag.
        prefs.setLastScanTime(System.currentTimeMillis());
        prefs.setScanCompleted(true);

        // Storage counts as scanned when the scan type is 3 or storage scanning is enabled.
        if ((AppUtils.getScanType() == 3)
            || scanner.isStorageScanEnabled()) {
            resultStore.setStorageScanned(true);
        } else {
            resultStore.setStorageScanned(false);
        }

        if (cleanList.size() > 0) {
            writeLog(cleanList, "CLEAN");
        }

        // Only infected items are stored in MalwareManager; the clean list is only written to the
        // debug log.
        if (infectedList.size() > 0) {
            resultStore.setResults(infectedList);

            writeLog(infectedList, "INFECTED / ADWARE");
            sendResult(false, false, 0, false);

            return;
        }

        // nothing infected
        sendResult(false, false, 0, true);
    }


}
