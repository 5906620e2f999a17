/*
 * Keeps a running scan count as LiveData, seeded from the stored scan preferences, and adds each
 * increment to those preferences as well.
 */
package app.scanner

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import app.security.ScanComponents
import androidx.lifecycle.MutableLiveData

/** Used to store the number of scans ran on the device */
class ScanCounter(context: Context) {

    private val counter = MutableLiveData(ScanComponents.getScanPreferences(context).scansTotal)
    private val countValue: Long get() = counter.value ?: 0L
    /**
     * New values come only from this field, never from counter.value, so a postValue that is still
     * pending can't cause a lost count.
     */
    private var total = countValue

    val count: LiveData<Long> get() = counter

    fun increment(context: Context) {
        synchronized(this) {
            val next = ++total
            // LiveData allows setting the value directly only on the main thread, so other threads
            // must post it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                counter.value = next
            } else {
                counter.postValue(next)
            }
        }
        ScanComponents.getScanPreferences(context).incrementScansTotal()
    }
}
