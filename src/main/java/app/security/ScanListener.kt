/*
 * Callbacks a scan reports through: start, scanned-item progress count, each result as an Intent,
 * and finish, each given a Context.
 */
package app.security

import android.content.Context
import android.content.Intent

interface ScanListener {
    fun onScanProgress(context: Context, scannedItemCount: Int)
    fun onScanResult(context: Context, scanResultIntent: Intent)
    fun onScanStart(context: Context)
    fun onScanFinish(context: Context)
}
