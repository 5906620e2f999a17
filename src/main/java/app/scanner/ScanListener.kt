/*
 * Declares hooks for the rating prompt, preference updates and on-demand scan statistics.
 */
package app.scanner

interface ScanListener {
    fun checkRateUsPrompt()
    fun reportSharedPrefsUpdated()
    fun reportOnDemandScan(scanTime: Long, scannedAppsCount: Int, infectedAppsCount: Int, infectionTypesCount: Map<String, Int>)
    val isAvailable: Boolean
}
