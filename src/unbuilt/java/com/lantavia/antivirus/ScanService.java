/*
 * Runs an automatic scan after an app install or storage mount. The extras "on_install" and
 * "on_mount" choose between scanning the newly installed app and scanning queued packages, plus
 * storage files unless onMount is set. onCreate gets the scanner and preferences from shared
 * singletons; if setup fails, scanner stays null and every start is refused.
 * BDApplication.instance.scanning is set true when a scan begins and false in onDestroy, where the
 * ScanCallback listener is also detached.
 */
package com.lantavia.antivirus;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Collection;

import utils.DeviceInfo;

public class ScanService extends Service
{

    private com.lantavia.scanner.Scanner scanner = null;
    private ScanCallback scanListener = null;
    private boolean onInstall = false;
    private boolean onMount = false;

    MalwareManager resultStore = null;
    Preferences prefs = null;

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try {
            BDApplication.instance.initScanner();
            scanner = com.lantavia.scanner.Scanner.getInstance();
            resultStore = MalwareManager.getInstance();

            prefs = Preferences.getInstance();

        } catch (com.bd.android.shared.InitializationException e) {
            // A null scanner makes onStartCommand stop the service on every start.
            scanner = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // to handle service background start.
        if (intent == null) {
            this.stopSelf();
            return START_NOT_STICKY;
        }

        Bundle extra = intent.getExtras();
        // Missing extras or a scanner that failed in onCreate leave nothing to scan.
        if (extra == null || scanner == null) {
            this.stopSelf();
            return START_NOT_STICKY;
        }
        onInstall = extra.getBoolean("on_install");
        onMount = extra.getBoolean("on_mount");

        // storage scan disabled: media files are skipped
        if (!scanner.isStorageScanEnabled() && !onInstall)
            onMount = true;
        // automatic scanning enabled
        if (prefs.isAutoScanEnabled()) {
            // Both flags set means an install start arriving with "on_mount" true, which is
            // refused without scanning.
            if (onInstall && onMount)
                this.stopSelf();
            else
                startScan(onInstall, onMount);
        } else        // protection disabled
        {
            this.stopSelf();
        }

        // in order to avoid recreating the service if killed by the user
        return START_NOT_STICKY;
    }

    private void startScan(boolean onInstall, boolean onMount)
    {
        Collection mediaFiles = null;

        // Fetches the scanner again in case the instance changed since onCreate; the old listener
        // is removed from a replaced scanner so it gets no more callbacks.
        BDApplication.instance.initScanner();

        com.lantavia.scanner.Scanner newScanner;
        try {
            newScanner = com.lantavia.scanner.Scanner.getInstance();
        } catch (com.bd.android.shared.InitializationException e) {
            FirebaseCrash.report(e);
            newScanner = null;
            this.stopSelf();
            return;
        }
        if ((newScanner != scanner) && (scanner != null)) {
            scanner.removeListener(scanListener);
            scanListener = null;
        }
        scanner = newScanner;

        ScanQueue mQueue = ScanQueue.getInstance();
        // A new listener is created for every scan, even when the scanner instance is unchanged.
        scanListener = new ScanCallback(this);

        // The check runs after the listener is built, but the listener is not registered with the
        // scanner until a scan call below.
        if (DeviceInfo.isScanAllowed(this) == false) {
            this.stopSelf();
            return;
        }


        if (onMount)
            mediaFiles = null;
        else
            mediaFiles = com.lantavia.scanner.Scanner.getStorageFiles();


        // mark as scanning in progress
        BDApplication.instance.scanning = true;
        // scan
        if (onInstall) {
            scanner.scanInstalledApp(scanListener);
        } else {
            ArrayList files = mQueue.getPendingPackages();
            if (!onMount)
                files.addAll(mediaFiles);
            scanner.scanFiles(files, scanListener);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // not scanning anymore
        BDApplication.instance.scanning = false;

        // Detaching the listener stops later scanner callbacks into this destroyed service.
        if ((scanner != null) && (scanListener != null)) {
            scanner.removeListener(scanListener);
            scanListener = null;
        }
    }

}
