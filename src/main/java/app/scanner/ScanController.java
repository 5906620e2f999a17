package app.scanner;

/**
 * Provides the scan data and state as well as control actions to the UI layer.
 */
public interface ScanController {
    /**
     * Aborts the current scan
     */
    void cancelScan();

    /**
     * Provides the textual information about the time elapsed since the last scan.
     *
     * @return the time of the last scan as a human readable {@link String}.
     */
    String getLastScanText();

    /**
     * @return whether an internet connection is available.
     */
    boolean isInternetAvailable();

    /**
     * Provides the application level data related to the scan process state as an
     * observable container.
     *
     * @return the scan state container.
     *
     * @see ScanEvent
     */
    androidx.lifecycle.LiveData<ScanEvent> getScanStateLiveData();

    /**
     * Enqueues a background scan work request.
     */
    void scheduleBackgroundScan();

    /**
     * @return whether the initial on-demand scan is completed successfully.
     */
    boolean isScanEnabled();

    /**
     * Enables or disables the real time protection for newly installed APK files.
     *
     * @param isEnabled whether the real time protection should be or is enabled
     */
    void setRealtimeEnabled(boolean isEnabled);

    /**
     * @return whether the real time protection for newly installed APK files is enabled
     */
    boolean isRealtimeEnabled();

    /**
     * @return whether the auto scan feature is enabled.
     */
    boolean isAutoScanEnabled();

    /**
     * Checks the storage access permissions.
     *
     * @return whether the storage permissions are granted
     */
    boolean hasStoragePermission();

    /**
     * Enables or disables the auto scan feature.
     */
    void setAutoScanEnabled(boolean isEnabled);
}
