package com.lantavia.antivirus;

import android.app.Activity;
import android.content.Intent;

import com.bd.android.shared.BDUtils;

/**
 * Screen rules shared by BaseActivity screens. No part of this app asks those screens to hand
 * over to another screen or to close themselves, so needsRedirect and shouldFinish answer no.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** Tablets may rotate; phones keep portrait. */
    public static boolean isRotationAllowed(Activity activity) {
        return BDUtils.isTablet(activity);
    }

    public static boolean needsRedirect() {
        return false;
    }

    /** Hands over to the dashboard and closes the calling screen. */
    public static void redirect(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    public static boolean shouldFinish() {
        return false;
    }
}
