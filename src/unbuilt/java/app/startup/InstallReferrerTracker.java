/*
 * Reads the install referrer once per install, stores the click and install times and the
 * utm_source, utm_medium and utm_campaign values, then marks the referrer as received and calls
 * EcUtils.reportOnceIfNeeded. connect builds the shared referrerClient and starts a connection.
 * Its ReferrerListener handles the setup response: success reads the details, code -1 or 1 retries
 * up to three times after a 500 ms delay on the main thread, and any other outcome is reported and
 * ends in a disconnect. The static referrerClient must be built by startReferrerConnection before
 * the listener or the disconnect methods use it.
 */
package app.startup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import bm.t_2;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.ec.EcUtils;

import java.util.Iterator;
import java.util.List;

public final class InstallReferrerTracker {

    public static final InstallReferrerTracker INSTANCE = new InstallReferrerTracker();
    private static final String TAG;
    /**
     * Assigned only in startReferrerConnection; every reader dereferences it, so the connection
     * must be started first.
     */
    private static w6.a_2 referrerClient;

    public static final class ReferrerListener implements w6.c_2 {
        /**
         * One listener serves the whole connection, so this count is shared by setup retries and
         * by retries after a failed details read.
         */
        private int retriesLeft = 3;

        ReferrerListener() {
        }

        private static final void reconnectReferrer(ReferrerListener referrerListener) {
            w6.a_2 client = InstallReferrerTracker.getReferrerClient();
            if (client == null) {
                t_2.p("referrerClient");
                client = null;
            }
            client.d(referrerListener);
        }

        @Override
        public void a(int responseCode) {
            // -1 and 1 are retried, 0 goes on to read the details, and any other code is logged,
            // reported and disconnects.
            if (responseCode == -1 || responseCode == 1) {
                retryConnection();
                return;
            }
            if (responseCode != 0) {
                InstallReferrerTracker installReferrerTracker = InstallReferrerTracker.INSTANCE;
                BDUtils.logDebugError(installReferrerTracker.getTag(), "Install referrer bad response code: " + responseCode);
                BDApplication.o.report(new RuntimeException("Install referrer bad response code: " + responseCode));
                InstallReferrerTracker.disconnectReferrer(installReferrerTracker);
                return;
            }
            try {
                InstallReferrerTracker installReferrerTracker2 = InstallReferrerTracker.INSTANCE;
                w6.a_2 client = InstallReferrerTracker.getReferrerClient();
                if (client == null) {
                    t_2.p("referrerClient");
                    client = null;
                }
                InstallReferrerTracker.handleReferrerDetails(installReferrerTracker2, client.b());
            } catch (Exception e) {
                // Only RemoteException and IllegalStateException are retried, and only while
                // retriesLeft is above 0; any other exception, or a retryable one with no retries
                // left, is reported and disconnects.
                if ((e instanceof RemoteException) || (e instanceof IllegalStateException)) {
                    if (this.retriesLeft == 0) {
                        BDApplication.o.report(e);
                        InstallReferrerTracker.disconnectReferrer(InstallReferrerTracker.INSTANCE);
                        return;
                    }
                    retryConnection();
                    return;
                }
                InstallReferrerTracker.disconnectReferrer(InstallReferrerTracker.INSTANCE);
                BDApplication.o.report(e);
            }
        }

        @Override
        public void b() {
        }

        /**
         * Example: retriesLeft starts at 3, so three delayed reconnects run; the fourth call finds
         * 0, logs, reports and disconnects.
         */
        public final void retryConnection() {
            int i = this.retriesLeft;
            if (i > 0) {
                this.retriesLeft = i - 1;
                // The reconnect is posted to the main looper to run 500 ms later rather than being
                // called directly from the callback.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        InstallReferrerTracker.ReferrerListener.reconnectReferrer(InstallReferrerTracker.ReferrerListener.this);
                    }
                }, 500L);
                return;
            }
            InstallReferrerTracker installReferrerTracker = InstallReferrerTracker.INSTANCE;
            BDUtils.logDebugError(installReferrerTracker.getTag(), "Install referrer reached maximum number of retries!");
            BDApplication.o.report(new RuntimeException("Install referrer reached maximum number of retries!"));
            InstallReferrerTracker.disconnectReferrer(installReferrerTracker);
        }
    }

    static {
        String simpleName = InstallReferrerTracker.class.getSimpleName();
        t_2.d(simpleName, "getSimpleName(...)");
        TAG = simpleName;
    }

    private InstallReferrerTracker() {
    }

    private final void disconnectReferrerClient() {
        w6.a_2 client = referrerClient;
        if (client == null) {
            t_2.p("referrerClient");
            client = null;
        }
        client.a();
    }

    public static final void disconnectReferrer(InstallReferrerTracker installReferrerTracker) {
        installReferrerTracker.disconnectReferrerClient();
    }

    public static final w6.a_2 getReferrerClient() {
        return referrerClient;
    }

    public static final void handleReferrerDetails(InstallReferrerTracker installReferrerTracker, w6.d_2 referrerDetails) {
        installReferrerTracker.processReferrerDetails(referrerDetails);
    }

    private final void processReferrerDetails(w6.d_2 referrerDetails) {
        // A null result stores nothing, and the client stays connected.
        if (referrerDetails == null) {
            return;
        }
        String installReferrer = referrerDetails.b();
        t_2.d(installReferrer, "getInstallReferrer(...)");
        long j = referrerDetails.c();
        long j2 = referrerDetails.a();
        BDUtils.logDebugInfo(TAG, "Install referrer info:\nUrl: " + installReferrer + "\nClick time: " + j + "\nInstall time: " + j2);
        // The utm values and times are stored first, then the received flag is set before
        // reportOnceIfNeeded, and the client is disconnected last.
        trackUtmParams(installReferrer);
        AppServices.getPreferences().setReferrerClickTime(j);
        AppServices.getPreferences().setAppStartInstallTime(j2);
        AppServices.getPreferences().markInstallReferrerReceived();
        EcUtils.reportOnceIfNeeded();
        disconnectReferrerClient();
    }

    private final void trackUtmParams(String utmParams) {
        // The string is parsed only when it passes the utm_source test. It is split on '&', and
        // each part is tested for utm_source, then utm_medium, then utm_campaign. The first match
        // picks the setter, and a part that matches none is ignored.
        if (km.t_2.a0(utmParams, "utm_source", false, 2, null)) {
            List params = km.t_2.O0(utmParams, new char[]{'&'}, false, 0, 6, null);
            AppPreferences settingsManager = AppServices.getPreferences();
            Iterator it = params.iterator();
            while (it.hasNext()) {
                String next = (String) it.next();
                if (km.t_2.a0(next, "utm_source", false, 2, null)) {
                    settingsManager.setUtmSource(extractUtmValue(next));
                } else if (km.t_2.a0(next, "utm_medium", false, 2, null)) {
                    settingsManager.setUtmMedium(extractUtmValue(next));
                } else if (km.t_2.a0(next, "utm_campaign", false, 2, null)) {
                    settingsManager.setUtmCampaign(extractUtmValue(next));
                }
            }
        }
    }

    private final void startReferrerConnection(Context context) {
        // Returns early when the referrer was already received or the version status is 2, so no
        // client is built in those cases.
        if (AppServices.getPreferences().getInstallReferrer() || SharedUtils.getAppVersionStatus(context) == 2) {
            return;
        }
        w6.a_2 client = w6.a_2.c(context).a();
        t_2.d(client, "build(...)");
        // Stored before connecting because the listener reads the client back through
        // getReferrerClient.
        referrerClient = client;
        if (client == null) {
            t_2.p("referrerClient");
            client = null;
        }
        client.d(new ReferrerListener());
    }

    public final void connect(Context context) {
        t_2.e(context, "context");
        try {
            startReferrerConnection(context);
        } catch (SecurityException e) {
            BDApplication.o.report(e);
            AppServices.getPreferences().markInstallReferrerReceived();
            EcUtils.reportOnceIfNeeded();
        }
    }

    public final String extractUtmValue(String utm) {
        t_2.e(utm, "utm");
        BDUtils.logDebugInfo(TAG, "Got utm field: " + utm);
        // index is the position just after the first '='. With no '=' it is -1 + 1 = 0, which
        // returns null. Example: "utm_medium=cpc" gives "cpc".
        int index = km.t_2.l0(utm, '=', 0, false, 6, null) + 1;
        if (index == 0) {
            return null;
        }
        String substring = utm.substring(index);
        t_2.d(substring, "substring(...)");
        // "utm_medium=" leaves an empty string, which is returned as null rather than stored
        // empty.
        if (substring.length() == 0) {
            return null;
        }
        // Values longer than 80 characters are cut to their first 80.
        if (substring.length() > 80) {
            substring = substring.substring(0, 80);
            t_2.d(substring, "substring(...)");
        }
        return substring;
    }

    public final String getTag() {
        return TAG;
    }
}
