/*
 * Runs an Android background service that watches browser activity and checks visited URLs against
 * a remote URL-check endpoint. A START_WEB_SECURITY intent starts the visit tracker. On API level
 * 11 and above it then registers one content observer on the stock browser and Chrome bookmark
 * URIs; on older levels it starts a single worker thread instead. checkUrlAndClean posts the URL,
 * records the host of kept non-grey pages, deletes flagged pages from history, and then hands a
 * CheckResult to WebSecurityUtils.sendResult even when the check throws. stopMonitoring tears down
 * whichever of the thread, logcat process and observer exists, and onDestroy restarts the service
 * while the config still has it enabled.
 */
package com.lantavia.websecurity;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Browser;
import android.util.Log;

import com.bd.android.shared.ApiClient;
import com.bd.android.shared.ApiResponse;
import com.bd.android.shared.ApiUrls;
import com.bd.android.shared.ClientBuilder;
import com.bd.android.shared.DeviceInfo;
import com.bd.android.shared.Logger;
import com.bd.android.shared.SdkException;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WebSecurityService extends Service {
    String chromePackage = "com.android.chrome";
    String defaultBrowserPackage = "com.android.browser";
    VisitTracker visitTracker = null;
    ContentResolver observedResolver = null;
    private BookmarkObserver bookmarkObserver = null;
    protected Process logcatProcess = null;
    private Thread workerThread = null;
    private ArrayList<Integer> flagList = null;
    SecurityDb securityDb = null;
    Uri chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");
    Uri browserBookmarksUri = Browser.BOOKMARKS_URI;
    Executor executor = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Holds just the value 1, and the same list instance is attached to every result from
        // reportSafe.
        flagList = new ArrayList<Integer>();
        flagList.add(1);
        securityDb = SecurityDb.getInstance(this);
        chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");
        executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        defaultBrowserPackage = WebSecurityUtils.getDefaultBrowser(this);
    }

    /**
     * Keeps only one worker thread at a time, because repeated calls do nothing until
     * stopMonitoring clears the field.
     */
    private void startWorkerThread() {
        if (workerThread == null) {

            SecurityCheckTask workerThreadTask = new SecurityCheckTask(this);

            workerThread = new Thread(workerThreadTask);
            workerThread.setName("WebSecurity");
            workerThread.start();
        }
    }

    /**
     * Reports a URL as clean without any network call, using code 200 and flags [1], the same
     * shape checkUrlAndClean produces for a page it keeps.
     */
    final void reportSafe(String url, String title) {
        CheckResult result = new CheckResult();
        result.code = 200;
        result.url = url;
        result.flags = flagList;
        result.title = title;
        WebSecurityUtils.sendResult(this, result);
    }

    final void checkUrlAndClean(String pageAddress, String pageTitle) {
        CheckResult result = new CheckResult();

        try {
            ClientBuilder builder = new ClientBuilder();
            ApiClient contextHttpClient = builder.setFlag(false).build();

            JSONObject jsonUrl = new JSONObject();
            jsonUrl.putOpt("url", pageAddress);

            ApiResponse response = contextHttpClient.post(ApiUrls.CHECK_URL, jsonUrl.toString());
            result.url = pageAddress;
            result.title = pageTitle;

            // A non-200 response leaves flags unset and skips cleaning, so the result goes out
            // with only code, url and title.
            if (200 != response.statusCode)
                result.code = response.statusCode;
            else {
                result.code = response.statusCode;
                result.flags = WebSecurityUtils.parseFlags(response.body);

                // Flag 1 marks a page as kept, and only kept pages whose body has domain_grey
                // false get their host recorded with the current time.
                if (result.flags.contains(1)){
                    if (response.body.contains("\"domain_grey\":false")){
                        String rootUrl = WebSecurityUtils.getHost(pageAddress);
                        visitTracker.record(" ", rootUrl, System.currentTimeMillis());
                    }
                }
                else{
                    // flagged page: remove it from the browser history, with and without trailing slash
                    ContentResolver resolver = getContentResolver();

                    if (pageAddress.charAt(pageAddress.length() - 1) == '/') {
                        Browser.deleteFromHistory(resolver, pageAddress);
                        Browser.deleteFromHistory(resolver, pageAddress.substring(0, pageAddress.length() - 1));
                    }

                    if (pageAddress.charAt(pageAddress.length() - 1) != '/') {
                        Browser.deleteFromHistory(resolver, pageAddress);
                        Browser.deleteFromHistory(resolver, pageAddress + '/');
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("WebSecuritySDK - WebSecurityService$CheckingThread - doInBackground: " + e.toString());
        }

        // Placed after the try so a result is sent on failure too, and code keeps its default if
        // the post threw.
        WebSecurityUtils.sendResult(this, result);
    }


    final synchronized void startUrlCheck(String url, String title) {
        new UrlCheckTask(this).execute(url, title);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int result = START_NOT_STICKY;

        if (intent == null) {
            stopSelf();
        } else {

            String action = intent.getAction();

            if (action == null) {
                stopSelf();
            } else {
                if (action.equals("START_WEB_SECURITY"))
                {
                    visitTracker = VisitTracker.getInstance();
                    visitTracker.start();

                    if (DeviceInfo.getApiLevel() >= 11)  // Honeycomb and later
                        registerObservers();
                    else
                        startWorkerThread();
                }
                // Any non-null action, not only START_WEB_SECURITY, asks the system to redeliver
                // the intent if the process is killed. A null intent or action stops the service
                // and returns START_NOT_STICKY.
                result = START_REDELIVER_INTENT;
            }
        }

        return result;
    }

    /**
     * Stops existing monitoring first so the null guards in registerObservers and
     * startWorkerThread let a fresh setup happen.
     */
    final void restartMonitoring() {
        stopMonitoring();
        if (DeviceInfo.getApiLevel() >= 11)  // Honeycomb and later
            registerObservers();
        else
            startWorkerThread();
    }

    private void registerObservers() {
        observedResolver = getContentResolver();
        // The null check keeps a single observer registered. The Chrome URI is always registered,
        // and the stock browser URI only when shouldObserveBrowser allows it.
        if (bookmarkObserver == null) {
            if (DeviceInfo.isLoggingEnabled())
                Log.e("WebSecurityService", "LOG_TOM: MA INREGISTREZ CU OBSERVER");
            bookmarkObserver = new BookmarkObserver(this);

            if (WebSecurityUtils.shouldObserveBrowser(this)) {
                observedResolver.registerContentObserver(browserBookmarksUri, true, bookmarkObserver);
            }

            observedResolver.registerContentObserver(chromeBookmarksUri, true, bookmarkObserver);
        }
    }

    private void stopMonitoring() {
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        if (logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }

        // Both fields are cleared together, so a later registerObservers fetches the resolver
        // again and creates a new observer.
        if (observedResolver != null && bookmarkObserver != null) {

            if (DeviceInfo.isLoggingEnabled())
                Log.e("WebSecurityService", "LOG_TOM: UNREGISTER OBSERVER");
            observedResolver.unregisterContentObserver(bookmarkObserver);

            bookmarkObserver = null;
            observedResolver = null;
        }
    }

    @Override
    public void onDestroy() {

        try {

            // While the config reports the service enabled, teardown is followed by a new
            // START_WEB_SECURITY start request for this service. A SdkException from the config
            // lookup is swallowed.
            if (SecurityConfig.getInstance().isServiceEnabled())
            {
                stopMonitoring();
                Intent intent = new Intent(this, WebSecurityService.class);
                intent.setAction("START_WEB_SECURITY");
                startService(intent);
            } else {
                super.onDestroy();
                stopMonitoring();
            }

        } catch (SdkException ex) {

        }
    }


    /**
     * These are logcat argument arrays: -c clears the log buffer, and in the filter spec the
     * listed tags keep their levels while *:S silences every other tag.
     */
    public final static String[] logcatClearArgs = new String[]{"logcat","-c"};
    public final static String[] logcatFilterArgs = new String[]{"logcat","ActivityManager:I PackageManager:W webkit:V browser:V SearchDialog:I *:S"};


}
