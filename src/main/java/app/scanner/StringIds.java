/*
 * String resource ids used by the scan chain: last-scan texts, threat names and descriptions,
 * scan result notification texts and the missing-uninstaller toast.
 */
package app.scanner;

import com.lantavia.antivirus.R;

/**
 * Holds no state and cannot be built. Each field copies an R.string id, so renaming or removing
 * one of these string resources breaks compilation here first.
 */
public final class StringIds {
    /**
     * Texts for how long ago the last scan was, in pairs per unit from minutes up to months: a
     * ONE_ singular and a plural, plus NO_SCAN.
     */
    public static final int MINUTES_AGO = R.string.scan_minutes_ago;
    public static final int ONE_MINUTE_AGO = R.string.scan_one_minute_ago;
    public static final int HOURS_AGO = R.string.scan_hours_ago;
    public static final int ONE_HOUR_AGO = R.string.scan_one_hour_ago;
    public static final int DAYS_AGO = R.string.scan_days_ago;
    public static final int ONE_DAY_AGO = R.string.scan_one_day_ago;
    public static final int WEEKS_AGO = R.string.scan_weeks_ago;
    public static final int ONE_WEEK_AGO = R.string.scan_one_week_ago;
    public static final int MONTHS_AGO = R.string.scan_months_ago;
    public static final int ONE_MONTH_AGO = R.string.scan_one_month_ago;
    public static final int NO_SCAN = R.string.scan_no_scan;

    /**
     * ThreatResources.getThreatNameId picks one of these by the category that
     * ThreatUtils.classifyThreat returns. It uses threat_name_generic for a null name or an
     * unlisted category.
     */
    public static final int threat_name_generic = R.string.threat_name_generic;
    public static final int threat_name_adware = R.string.threat_name_adware;
    public static final int threat_name_banker = R.string.threat_name_banker;
    public static final int threat_name_hidden = R.string.threat_name_hidden;
    public static final int threat_name_coinminer = R.string.threat_name_coinminer;
    public static final int threat_name_pua = R.string.threat_name_pua;
    public static final int threat_name_obfuscated = R.string.threat_name_obfuscated;
    public static final int threat_name_ransomware = R.string.threat_name_ransomware;
    public static final int threat_name_untrusted = R.string.threat_name_untrusted;
    public static final int threat_name_monitor = R.string.threat_name_monitor;

    /**
     * getThreatDescriptionId matches these one to one with the threat_name_ ids above. A new
     * category needs a constant in both groups and a branch in both when blocks.
     */
    public static final int threat_description_generic = R.string.threat_description_generic;
    public static final int threat_description_adware = R.string.threat_description_adware;
    public static final int threat_description_banker = R.string.threat_description_banker;
    public static final int threat_description_hidden = R.string.threat_description_hidden;
    public static final int threat_description_coinminer = R.string.threat_description_coinminer;
    public static final int threat_description_pua = R.string.threat_description_pua;
    public static final int threat_description_obfuscated = R.string.threat_description_obfuscated;
    public static final int threat_description_ransomware = R.string.threat_description_ransomware;
    public static final int threat_description_untrusted = R.string.threat_description_untrusted;
    public static final int threat_description_monitor = R.string.threat_description_monitor;

    public static final int app_installer_not_found = R.string.app_installer_not_found;

    /**
     * Scan result texts: ERROR and CLEAN, then one constant per detection kind from MALWARE to
     * ADWARE, with AGGRESSIVE_ADWARE kept apart from plain ADWARE.
     */
    public static final int ERROR = R.string.scan_result_error;
    public static final int CLEAN = R.string.scan_result_clean;
    public static final int RESULT_FORMAT = R.string.scan_result_format;
    public static final int MALWARE = R.string.scan_result_malware;
    public static final int PUA = R.string.scan_result_pua;
    public static final int AGGRESSIVE_ADWARE = R.string.scan_result_aggressive_adware;
    public static final int ADWARE = R.string.scan_result_adware;

    /**
     * Private, so the class is used only through its constants.
     */
    private StringIds() {
    }
}
