package app.main

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lantavia.antivirus.ServiceLocator

/**
 * Stores whether the app is in the background: started means foreground, stopped means background.
 */
class AppForegroundObserver : DefaultLifecycleObserver {
  override fun onStart(owner: LifecycleOwner) {
    super.onStart(owner)
    ServiceLocator.getPreferences().setAppInBackground(false)
  }

  override fun onStop(owner: LifecycleOwner) {
    super.onStop(owner)
    ServiceLocator.getPreferences().setAppInBackground(true)
  }

}
