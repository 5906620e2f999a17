/*
 * Holds the in-app update state and download percentage as LiveData, both starting at 0, and lets
 * callers update them from any thread.
 */
package app.main

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class InAppUpdateState {
  private val stateData: MutableLiveData<Int> = MutableLiveData(0)
  private val progressData: MutableLiveData<Int> = MutableLiveData(0)

  fun getStateLiveData(): LiveData<Int> = stateData

  fun updateState(newState: Int) {
    // On the main thread the value is set at once, so observers see it synchronously. From other
    // threads postValue hands it to the main thread, and only the latest pending value is
    // delivered.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      stateData.value = newState
    } else {
      stateData.postValue(newState)
    }
  }

  fun getProgressLiveData(): LiveData<Int> = progressData

  fun updateProgress(newPercentage: Int) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      progressData.value = newPercentage
    } else {
      progressData.postValue(newPercentage)
    }
  }
}
