/*
 * Lazily creates one shared event tracker, in-app update state, preferences object and mode view
 * model, and hands the same objects out afterwards. Every getter is synchronized on the class, so
 * concurrent first calls still create only one object each.
 */
package com.lantavia.antivirus;

import android.annotation.SuppressLint;

import app.main.InAppUpdateState;
import app.settings2.ModeViewModel;
import com.lantavia.antivirus.ec.EventTracker;

public class AppServices {

    @SuppressLint("StaticFieldLeak")
    private static EventTracker ecManager;
    private static InAppUpdateState inAppUpdateState;
    private static AppPreferences preferences;
    private static ModeViewModel modeViewModel;

    public static synchronized EventTracker getEcManager() {
        if(ecManager == null) {
            ecManager = EventTracker.getInstance();
        }
        return ecManager;
    }

    public static synchronized InAppUpdateState getInAppUpdateState() {
       if(inAppUpdateState == null) {
           inAppUpdateState = new InAppUpdateState();
       }
       return inAppUpdateState;
    }

    public static synchronized AppPreferences getPreferences() {
        if(preferences == null) {
            // BDApplication.instance is read only at this first call, so it must already be set by
            // then.
            preferences = new AppPreferences(BDApplication.instance);
        }
        return preferences;
    }

    public static synchronized ModeViewModel getModeViewModel() {
        if(modeViewModel == null) {
            modeViewModel = new ModeViewModel();
        }
        return modeViewModel;
    }
}
