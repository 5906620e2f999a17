/*
 * Hosts the app's navigation graph in one activity and connects it to several side flows. An
 * in-app update status stream from the view model drives the update banner. Each status recomputes
 * the visibility of the container, progress bar and restart button, and statuses 2 and 11 also set
 * text, progress tracking or a restart prompt with a timed auto-dismiss. Intents seen in onCreate,
 * onNewIntent and onResume are read for source and notification extras, which produce analytics
 * events and navigation to the upgrade overlay or the dashboard. onResume also reconciles
 * third-party license state, and onStart requests the notification permission on newer Android
 * versions.
 */
package com.lantavia.antivirus

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.fragment.NavHostFragment
import app.startup.InAppUpdate
import app.startup.InAppUpdateViewModel
import app.main.findNavControllerOrNull
import com.bd.android.shared.BDUtils
import com.bd.android.shared.LicenseActivator
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.antivirus.ec.EcUtils
import com.lantavia.antivirus.ec.EventTracker
import app.ui.binding.ActivityMainBinding

/**
 * Single-activity host; navigates via [R.id.nav_container].
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate; every view handler below reads it.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Same instance as AppServices.getPreferences(), which some methods read directly instead of
     * through this field.
     */
    private val settings: AppPreferences = AppServices.getPreferences()

    /**
     * Activity-scoped view model; its progressVisibility LiveData carries the update status codes
     * that drive handleUpdateState.
     */
    private val updateViewModel: InAppUpdateViewModel by viewModels()

    /**
     * Sets the visibility the view model maps from the status, and sends a "shown" event only on a
     * change into VISIBLE, so repeated statuses that keep the bar visible are counted once.
     */
    private fun updateDownloadProgressVisibility(status: Int) {
        with(binding.updateDownloadProgressBar) {
            val oldVisibility = visibility
            val newVisibility = updateViewModel.progressVisibilityFor(status)
            visibility = newVisibility
            if (oldVisibility != newVisibility && newVisibility == View.VISIBLE) {
                EventTracker.getInstance().trackVisualElement(
                    "in_app_update_downloading",
                    EVENT_VALUE_EMPTY,
                    "shown",
                )
            }
        }
    }

    /**
     * Follows the same transition rule as the progress bar: the download-complete "shown" event
     * fires once per change of the restart button from hidden to visible.
     */
    private fun updateRestartButtonVisibility(status: Int) {
        with(binding.restartAppButton) {
            val oldVisibility = visibility
            val newVisibility = updateViewModel.completeVisibilityFor(status)
            visibility = newVisibility
            if (oldVisibility != newVisibility && newVisibility == View.VISIBLE) {
                EventTracker.getInstance().trackVisualElement(
                    "in_app_update_download_complete",
                    EVENT_VALUE_EMPTY,
                    "shown",
                )
            }
        }
    }

    /**
     * Applies every status to all three update views first, then adds status-specific behaviour;
     * any status other than 2 or 11 changes only visibility.
     */
    private fun handleUpdateState(status: Int) {
        binding.updateDownloadInfoCard.visibility = updateViewModel.activeVisibilityFor(status)
        updateDownloadProgressVisibility(status)
        updateRestartButtonVisibility(status)
        when (status) {
            2 -> {
                binding.updateDownloadInfoText.text = getString(updateViewModel.getStatusString(status))
                // Progress values come from messageVisibility and pass through
                // updateDownloadProgress, which ignores them once the status is no longer 2.
                updateViewModel.messageVisibility.observe(this) { progress ->
                    this.updateDownloadProgress(progress)
                }
            }
            11 -> {
                // The click listener and the delayed dismissal share this handler, so tapping
                // restart can cancel the pending auto-dismiss.
                val handler = Handler(Looper.getMainLooper())
                binding.updateDownloadInfoText.text = getString(updateViewModel.getStatusString(status))
                binding.restartAppButton.setOnClickListener {
                    EventTracker.getInstance().trackVisualElement(
                        "in_app_update_download_complete",
                        EVENT_VALUE_EMPTY,
                        "interacted"
                    )
                    // Cancels any background recheck that an earlier auto-dismiss scheduled, then
                    // drops the pending dismissal before asking the update manager, if one exists,
                    // to complete the update.
                    BDTaskScheduler.getInstance(this)
                        .cancelOneOffTask("com.lantavia.antivirus.action.CHECK_BACKGROUND_UPDATE_AVAILABLE")
                    handler.removeCallbacksAndMessages(null)
                    InAppUpdate.getUpdateManager()?.completeUpdate()
                }
                // If restart is not tapped within RESTART_PROMPT_AUTO_DISMISS_DELAY_MS (10 000
                // ms), the banner and button are hidden and a one-off background update check is
                // scheduled with periodInSeconds of 60.
                handler.postDelayed({
                    EventTracker.getInstance().trackVisualElement(
                        "in_app_update_download_complete",
                        EVENT_VALUE_EMPTY,
                        "auto_dismiss"
                    )
                    binding.updateDownloadInfoCard.visibility = View.GONE
                    binding.restartAppButton.visibility = View.GONE
                    val periodInSeconds = 60L
                    BDTaskScheduler.getInstance(this)
                        .scheduleOneOffTask(
                            0,
                            "com.lantavia.antivirus.action.CHECK_BACKGROUND_UPDATE_AVAILABLE",
                            null,
                            periodInSeconds,
                            false,
                            false
                        )
                }, RESTART_PROMPT_AUTO_DISMISS_DELAY_MS)
            }
        }
    }

    /**
     * The guard compares the current update status, not a view visibility, so progress is written
     * only while the status is 2 and later values leave the bar unchanged.
     */
    private fun updateDownloadProgress(progressValue: Int) {
        if (updateViewModel.progressVisibility.value != 2) {
            return
        }
        binding.updateDownloadProgressBar.progress = progressValue
    }

    /**
     * Opens the upgrade overlay with the given source in its arguments.
     */
    private fun handleUpgradeIntent(source: String?, intent: Intent) {
        val bundle = Bundle().apply {
            putString("source", source)
        }
        // Resets the overlay-opened flag unless an UPGRADE_OPTION_EXPIRED entry exists.
        if (!AppServices.getPreferences().hasEntry("UPGRADE_OPTION_EXPIRED")) {
            settings.setBooleanFlag("UPGRADE_OVERLAY_OPENED", false)
        }
        // For notification launches, the activity's own intent is tagged with a notification
        // SOURCE and the tracked event includes the promo type when present. The start flag is
        // then removed from the passed intent, so the same launch is not tracked again.
        if (intent.getBooleanExtra("START_FROM_NOTIFICATION", false)) {
            val notificationType = intent.getStringExtra("promo_notification")
            this.intent.putExtra("SOURCE", "upgrade_to_bms_notification")
            if (notificationType != null) {
                this.intent.putExtra("promo_notification", notificationType)
                EventTracker.getInstance().trackNotificationShown(
                    "upgrade_to_bms",
                    null,
                    "interacted",
                    "SECURITY",
                    Pair("promo_notification", notificationType)
                )
            }
            intent.removeExtra("START_FROM_NOTIFICATION")
        }
        // When the passed intent is the activity's current one, removing source keeps onResume
        // from reopening the overlay on the next resume.
        intent.removeExtra("source")
        val navController = findNavControllerOrNull(R.id.nav_container)
        // Pops back to the dashboard and keeps it, so the dashboard-to-overlay action runs from
        // the dashboard. Both calls do nothing when no nav controller is found.
        navController?.popBackStack(R.id.dashboardFragment, false)
        navController?.navigate(R.id.action_dashboardFragment_to_overlayUpgradeFragment, bundle)
    }

    /**
     * Pads the root view by the system bar insets on every side and returns CONSUMED, so child
     * views do not apply the same insets again.
     */
    private fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    private fun onUpdateStateChanged(status: Int) {
        handleUpdateState(status)
    }

    private fun onPermissionResult(isGranted: Boolean) {
    }

    /**
     * Shows the scanning-active toast only when the third-party license status is set.
     */
    private fun showThirdPartyToast() {
        if (LicenseActivator.getInstance().getThirdPartyLicenseStatus()) {
            SharedUtils.makeToast(
                this,
                getString(R.string.notification_install_scanning_active),
                false,
                true,
            )
        }
    }

    /**
     * Maps known notif_extra values to an analytics category: the scan counters go to
     * malware_scanner and the onboarding reminders go to onboarding. Unknown values are ignored,
     * and the source extra is then handled separately.
     */
    private fun handleNotificationExtra() {
        intent.getStringExtra("notif_extra")?.also { notifExtra ->
            when (notifExtra) {
                "scan_counter_100" -> {
                    EventTracker.getInstance().trackNotificationShown("malware_scanner", notifExtra, "interacted", "HIGH_PRIORITY")
                }
                "on_boarding_not_configured_first_notification" -> {
                    EventTracker.getInstance().trackNotificationShown("onboarding", notifExtra, "interacted", "HIGH_PRIORITY")
                }
                "on_boarding_not_configured_second_notification" -> {
                    EventTracker.getInstance().trackNotificationShown("onboarding", notifExtra, "interacted", "HIGH_PRIORITY")
                }
                "scan_counter_10" -> {
                    EventTracker.getInstance().trackNotificationShown("malware_scanner", notifExtra, "interacted", "HIGH_PRIORITY")
                }
                "scan_counter_50" -> {
                    EventTracker.getInstance().trackNotificationShown("malware_scanner", notifExtra, "interacted", "HIGH_PRIORITY")
                }
                else -> {
                }
            }
        }
        this.intent?.let { notifIntent ->
            trackNotificationSource(notifIntent)
        }
    }

    /**
     * Only notification launches with a known source produce an event. The when block maps each
     * source extra to an event value and yields null for any other source, which skips tracking.
     */
    private fun trackNotificationSource(intent: Intent?) {
        intent?.getStringExtra("source")?.let { source ->
            if (intent.getBooleanExtra("START_FROM_NOTIFICATION", false)) {
                when (source) {
                    "scan_in_progress_notif" ->
                        "scan_in_progress"
                    "scan_finished_notif" ->
                        "scan_finished"
                    "app_installed_no_internet_notif" ->
                        "app_installed_no_internet_notification"
                    else -> null
                }?.let { notifEventValue ->
                    EventTracker.getInstance().trackNotificationShown("malware_scanner", notifEventValue, "interacted", "SECURITY")
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code is handled. Result code 1 is recorded as an error, alongside OK
        // and CANCELED.
        if (requestCode == 873283) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    EventTracker.getInstance().trackVisualElement("in_app_update", EVENT_VALUE_EMPTY, "interacted")
                }
                Activity.RESULT_CANCELED -> {
                    EventTracker.getInstance().trackVisualElement("in_app_update", EVENT_VALUE_EMPTY, "dismissed")
                }
                1 -> {
                    EventTracker.getInstance().trackVisualElement("in_app_update", EVENT_VALUE_EMPTY, "error")
                }
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("Use OnBackPressedCallback")
    override fun onBackPressed() {
        // The cast assumes nav_container holds a NavHostFragment. Away from the dashboard, back
        // behaves normally; on the dashboard, the toast is shown before the default back handling
        // runs.
        val navHost = supportFragmentManager
            .findFragmentById(R.id.nav_container) as NavHostFragment
        val currentDestination = navHost.navController.currentDestination?.id
        if (currentDestination != R.id.dashboardFragment) {
            super.onBackPressed()
            return
        }
        showThirdPartyToast()
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, ::applyInsets)

        // Phones are locked to portrait, and tablets keep the system orientation.
        if (!BDUtils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The update observer is registered before the EULA check, so the banner still works when
        // the early return skips setup and notification tracking.
        updateViewModel.progressVisibility.observe(this, ::onUpdateStateChanged)
        if (!settings.isEulaAccepted()) return
        // EcUtils.initialSetup runs on each creation until initial settings are marked as tracked.
        if (!settings.isInitialSettingsTracked()) {
            EcUtils.initialSetup()
        }
        handleNotificationExtra()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An upgrade source opens the overlay and returns early. The malware sources send an event
        // and navigate to the dashboard with the source in the arguments, then fall through to
        // trackNotificationSource like any other intent.
        intent?.getStringExtra("source")?.let { source ->
            when (source) {
                "upgrade_to_bms" -> {
                    handleUpgradeIntent(source, intent)
                    trackNotificationSource(intent)
                    return
                }
                "new_infection_after_on_mount",
                "malware_dialog",
                "new_infection_after_no_internet" -> {
                    EventTracker.getInstance().trackNotificationShown("malware_scanner", source, "interacted", "APP_STATE")
                    val bundle = Bundle().apply {
                        putString("source", source)
                    }
                    findNavControllerOrNull(R.id.nav_container)
                        ?.navigate(R.id.action_global_dashboardFragment, bundle)
                }
            }
        }

        trackNotificationSource(intent)
    }

    override fun onResume() {
        super.onResume()
        // When AppHelper reports the security app as installed, the keep-alive service is ensured;
        // otherwise the third-party license status mirrors EULA acceptance.
        if (AppHelper.isSecurityAppInstalled()) {
            SharedUtils.getCrashReporter()
                .log("MainActivity - checkBMSLicense()")
            AppHelper.ensureKeepAliveService(this)
        } else {
            LicenseActivator.getInstance()
                .setThirdPartyLicenseStatus(AppServices.getPreferences().isEulaAccepted())
        }
        // A third-party license together with an accepted EULA redirects to the overlay on every
        // resume.
        if (
            AppHelper.isThirdPartyLicensed() &&
            AppServices.getPreferences().isEulaAccepted()
        ) {
            findNavControllerOrNull(R.id.nav_container)
                ?.navigate(R.id.action_global_overlayIsBmsInstalledFragment)
        }
        // Reads the activity's current intent, so an upgrade source left by the launch intent
        // opens the overlay here until handleUpgradeIntent removes it.
        val source = intent?.getStringExtra("source")
        if (source == "upgrade_to_bms") {
            handleUpgradeIntent(source, intent)
        }
        // Runs on every resume, after any navigation above.
        InAppUpdate.checkDelayedUpdate(this)
    }

    override fun onStart() {
        super.onStart()
        // POST_NOTIFICATIONS is a runtime permission only from API 33. It is requested only when
        // not yet granted and when no rationale is due.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                    onPermissionResult(isGranted)
                }
            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private companion object {
        /**
         * Event value sent with visual-element events that have no specific value.
         */
        private const val EVENT_VALUE_EMPTY = "-"
        private const val RESTART_PROMPT_AUTO_DISMISS_DELAY_MS = 10_000L
    }
}
