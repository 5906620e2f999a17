/*
 * Records in app preferences whether the app is in the background, setting the flag to false when
 * the observed lifecycle owner starts and to true when it stops.
 */
package app.main

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lantavia.antivirus.AppServices

class AppForegroundObserver : DefaultLifecycleObserver {
  override fun onStart(owner: LifecycleOwner) {
    super.onStart(owner)
    AppServices.getPreferences().setAppInBackground(false)
  }

  override fun onStop(owner: LifecycleOwner) {
    super.onStop(owner)
    AppServices.getPreferences().setAppInBackground(true)
  }

}
