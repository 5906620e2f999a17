/*
 * Holds the night mode as LiveData seeded from preferences; setMode updates it and also saves the
 * new value to preferences.
 */
package app.settings2

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lantavia.antivirus.AppServices

class ModeViewModel : ViewModel() {
    val mode = MutableLiveData<Int>(
        AppServices.getPreferences().nightMode
    )

    fun setMode(newMode: Int) {
        // LiveData.value may only be set on the main thread, so other threads post the value
        // instead.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            mode.value = newMode
        } else {
            mode.postValue(newMode)
        }

        AppServices.getPreferences().nightMode = newMode
    }
}
