package app.main

import android.app.Activity
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventCollector
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.TimeUnit
import time.TimeProvider

// Manages the in-app update routine of the app.

private var appUpdateManager: AppUpdateManager? = null
private val installStateListener = InstallStateUpdatedListener { state -> onInstallStateUpdate(state) }

/**
 * Checks for an in-app update that might be available.
 *
 * @param activity The base activity of the app.
 */
fun checkForUpdates(activity: Activity) {
  requestUpdate(activity, AppUpdateType.FLEXIBLE)
}

/**
 * Looks for a new app update that might have been downloaded, but its installation was paused.
 *
 * @param activity The base activity of the app.
 */
fun checkForDownloadedUpdate(activity: Activity) {
  val timeNow = TimeProvider.now()
  // Milliseconds elapsed since the stored time of the last update request.
  val timeSinceLastUpdateCheck =
      timeNow - AppServices.getPreferences().getLastInAppUpdateCheck()

  // Each call replaces the stored manager, so getAppUpdateManager returns the most recently
  // created one.
  appUpdateManager = AppUpdateManagerFactory.create(activity)
  val appUpdateManagerTask = appUpdateManager?.appUpdateInfo
  // A finished download is reported at once. Otherwise a new request runs at most once per 24
  // hours, e.g. 30 hours since the last check passes. The check time is saved before the request.
  appUpdateManagerTask?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
      AppServices.getInstance()
          .updateState(InstallStatus.DOWNLOADED)
    } else if (TimeUnit.MILLISECONDS.toHours(timeSinceLastUpdateCheck) >= 24) {
      AppServices.getPreferences().setLastInAppUpdateCheck(timeNow)
      checkForUpdates(activity)
    }
  }
}

/**
 * Requests for an in-app update based on the update type.
 *
 * @param activity The base activity of the app.
 * @param updateType Type of in-app update. This can either be [AppUpdateType.IMMEDIATE] or
 * [AppUpdateType.FLEXIBLE]
 */
fun requestUpdate(activity: Activity, updateType: Int) {
  // Replaces any earlier manager, so the listener below is registered on this new one.
  appUpdateManager = AppUpdateManagerFactory.create(activity)

  appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
        appUpdateInfo.isUpdateTypeAllowed(updateType)) {
      val daysUntilInAppUpdateRequest =
          ConfigProvider.getConfig().getInt("days_until_request_in_app_update")

      // The update is only requested once it has been available for the configured number of days
      val staleDays = appUpdateInfo.clientVersionStalenessDays() ?: -1
      if (staleDays < daysUntilInAppUpdateRequest) return@addOnSuccessListener

      // Registered only once the flow is about to start, so progress and state are reported only
      // for requested updates.
      appUpdateManager?.registerListener(installStateListener)

      EventCollector.getInstance().trackVisualElement(
          "in_app_update", "-", "shown")
      // The result of the flow is delivered to the activity under this request code.
      appUpdateManager?.startUpdateFlowForResult(
          appUpdateInfo, activity, AppUpdateOptions.newBuilder(updateType).build(), 873283)
    }
  }
}

fun getAppUpdateManager() = appUpdateManager

private fun onInstallStateUpdate(state: InstallState) {
  if (state.installStatus() == InstallStatus.DOWNLOADING) {
    // Get the progress of the update
    val progress = (state.bytesDownloaded().toDouble() / state.totalBytesToDownload() * 100).toInt()
    AppServices.getInstance().updateProgress(progress)
  }

  // Monitor changes in the state of the download
  AppServices.getInstance().updateState(state.installStatus())
}
