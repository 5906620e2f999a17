package app.scanner

/**
 * Carries the scan duration, app totals and a count for each infection type.
 */
interface ScanListener {
    fun onScanStarted()
    fun onScanStopped()
    fun onScanFinished(scanTime: Long, scannedAppsCount: Int, infectedAppsCount: Int, infectionTypesCount: Map<String, Int>)
    val isRunning: Boolean
}
