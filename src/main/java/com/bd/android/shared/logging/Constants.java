/*
 * Holds shared string constants: a service path, a method name, an application package id and five
 * key names. The private constructor leaves INSTANCE as the only object, and it carries no state.
 */
package com.bd.android.shared.logging;

public final class Constants {

    public static final Constants INSTANCE = new Constants();

    public static final String SERVICE =  "connect/default_app_settings";
    public static final String METHOD = "getDefaults";

    public static final String EPAAS_MOBILE_APP_ID = "com.lantavia.epaasmobile";

    public static final String KEY_APP_VERSIONS = "app_versions";
    public static final String KEY_TARGETED_LOGS = "targeted_logs";
    public static final String KEY_LOGS = "logs";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_MODULES = "modules";

    private Constants() {
    }
}
