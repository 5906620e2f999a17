package com.bd.android.shared;

/**
 * Flags of the shared SDK kept in SharedUtils' preferences.
 */
public final class SharedSettings {
    private static final String PREF_PIN_UPDATE_SENT = "pin_update_sent";

    private SharedSettings() {
    }

    public static void setPinUpdateSent(boolean sent) {
        SharedUtils.getPrefs().edit().putBoolean(PREF_PIN_UPDATE_SENT, sent).apply();
    }
}
