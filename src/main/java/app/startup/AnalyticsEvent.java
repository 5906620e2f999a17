package app.startup;

/**
 * The events AppHelper reports: scan events that trackScanEvent maps to analytics event names, and
 * the upsell sources that openSecurityAppOrStore is opened from.
 */
public enum AnalyticsEvent {
    START_SCAN_INFECTED,
    START_SCAN_NOT_FULL,
    START_SCAN_SAFE,
    STOP_SCAN_CANCEL,
    STOP_SCAN_HTTP_ERROR,
    START_SCAN_AGAIN,
    FINISH_SCAN_OK,
    DIALOG_HAVE_BMS_ACTIVATED_LAUNCH,
    UPSELL_UPGRADE_TO_BMS,
    UPSELL_BMS_FROM_RATE_US
}
