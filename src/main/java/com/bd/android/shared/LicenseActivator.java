package com.bd.android.shared;

/**
 * Keeps the third-party license status: true while this app's own scanning is active, false while
 * the companion security app holds a paid license and protects the device instead. The status is
 * kept in the shared preferences, so it survives process restarts.
 */
public final class LicenseActivator {
    private static final String PREF_THIRD_PARTY_LICENSE = "third_party_license_status";
    private static final LicenseActivator INSTANCE = new LicenseActivator();

    private LicenseActivator() {
    }

    public static LicenseActivator getInstance() {
        return INSTANCE;
    }

    public boolean getThirdPartyLicenseStatus() {
        return SharedUtils.getPrefs().getBoolean(PREF_THIRD_PARTY_LICENSE, false);
    }

    public void setThirdPartyLicenseStatus(boolean status) {
        SharedUtils.getPrefs().edit().putBoolean(PREF_THIRD_PARTY_LICENSE, status).apply();
    }

    /**
     * 0 when the scan engine may start, -1 while the license status does not allow it.
     */
    public int CanStartSDK() {
        return getThirdPartyLicenseStatus() ? 0 : -1;
    }

    public boolean moduleOK(int module) {
        return getThirdPartyLicenseStatus();
    }
}
