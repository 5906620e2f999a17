package com.bd.android.shared;

import android.content.Context;

/**
 * Tells whether a feature's controls are locked for the user. No policy in this app restricts a
 * feature, so every feature is unrestricted.
 */
public final class FeatureRestrictions {
    private static FeatureRestrictions instance;

    private FeatureRestrictions() {
    }

    public static synchronized FeatureRestrictions getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureRestrictions();
        }
        return instance;
    }

    public boolean isRestricted(int featureId) {
        return false;
    }
}
