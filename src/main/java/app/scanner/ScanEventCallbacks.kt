/*
 * Declares callbacks for scan start, error and end, task summaries, realtime and background
 * toggles, and result changes; the toggle callbacks and onResultsReady take no Context.
 */
package app.scanner

import android.content.Context
import org.json.JSONObject

interface ScanEventCallbacks {

    fun onScanStart(context: Context)
    fun onScanError(context: Context, errorCode: Int)
    fun onScanEnd(context: Context)
    fun onTaskSummary(context: Context, taskSummary: JSONObject?)
    fun onRealtimeChanged(status: Boolean)
    fun onBackgroundChanged(status: Boolean)
    fun onResultsReady(resultScan: ArrayList<*>?)
    fun onResultsUpdated(context: Context, resultScan: ArrayList<*>?)
    fun onResultsCleared(context: Context)
}
