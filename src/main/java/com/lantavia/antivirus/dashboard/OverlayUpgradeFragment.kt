/*
 * Shows a full-screen upgrade offer and reports its "shown", "close" and "install" events to
 * EventTracker, tagged with a source and a promo code that are read once from the host activity's
 * intent. The first time the view is created, it stores the opening time in preferences and
 * schedules one-off alarms. Later openings work out the days left from that stored time through
 * daysLeft and display them. The companion builds and posts the promo notification, and its tap
 * intent carries the same SOURCE and promo_notification extras that onViewCreated reads.
 */
package com.lantavia.antivirus.dashboard

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieDrawable
import com.bd.android.shared.notifications.NotificationsUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.antivirus.MainActivity
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppHelper
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.antivirus.receivers.DismissNotificationReceiver
import com.lantavia.antivirus.receivers.UpgradeToBmsReceiver
import app.ui.binding.UpgradeOverlayBinding
import app.startup.AnalyticsEvent
import app.main.findNavControllerOrNull
import app.features.HighPriorityNotifier
import java.util.concurrent.TimeUnit

class OverlayUpgradeFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; reading binding outside that window throws
     * IllegalStateException from checkNotNull.
     */
    private var _binding: UpgradeOverlayBinding? = null
    private val binding: UpgradeOverlayBinding
        get() = checkNotNull(_binding)

    /**
     * Shared by all three trackIpmAdDisplayed calls; they are filled in onViewCreated, so the
     * close event in onDestroyView reuses whatever was read there.
     */
    private var source: String? = null
    private var promoNotification: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = UpgradeOverlayBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs on every view destruction, not only on the X button, so navigating away or a
        // configuration change also reports "close".
        EventTracker.getInstance()
            .trackIpmAdDisplayed("close", "upgrade_to_bms", source, promoNotification)

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = AppServices.getPreferences()

        // The extras are removed right after reading, so they act only once: if the view is
        // recreated on the same activity, source falls back to the dashboard values and
        // promoNotification becomes null.
        source = requireActivity().intent.getStringExtra("SOURCE")
        requireActivity().intent.removeExtra("SOURCE")

        // No SOURCE extra means the overlay was opened from the dashboard; the small-card tag is
        // used once the UPGRADE_OVERLAY_OPENED flag is true.
        if (source == null) {
            source = "dashboard_card"
            if (prefs.isPrefTrue("UPGRADE_OVERLAY_OPENED")) {
                source = "dashboard_card_small"
            }
        }

        promoNotification = requireActivity().intent.getStringExtra("promo_notification")
        requireActivity().intent.removeExtra("promo_notification")

        EventTracker.getInstance()
            .trackIpmAdDisplayed("shown", "upgrade_to_bms", source, promoNotification)

        val paymentAnimation = binding.bmsIllustration
        paymentAnimation.setAnimation("ipm_av_free_migration.json")
        paymentAnimation.playAnimation()
        paymentAnimation.repeatCount = LottieDrawable.INFINITE

        // Passed to onUpgradeClick so the install button can cancel the third-notification alarm
        // scheduled here.
        val scheduler = BDTaskScheduler.getInstance(context)

        // First time the overlay is opened: remember the moment and schedule the follow-up alarms
        if (!prefs.hasStoredValue("UPGRADE_OVERLAY_OPEN_KEY")) {
            // This timestamp starts the offer window that daysLeft measures from, and once it
            // exists every later opening takes the else branch.
            prefs.setLongValue("UPGRADE_OVERLAY_OPEN_KEY", System.currentTimeMillis())

            // The overlay was just opened, so the full 7 days is shown without calling daysLeft.
            binding.timeLeftToUpgrade.text =
                String.format(getString(R.string.time_left_to_upgrade), "7")

            // Any pending second-notification alarm is dropped once the overlay has been seen,
            // leaving only the two tasks scheduled below.
            scheduler.cancelOneOffTask("com.lantavia.antivirus.action.SECOND_NOTIFICATION_ALARM")

            // The third-notification alarm fires after 5 days, and CANCEL_ALL_ALARMS after 7 days,
            // the end of the offer window.
            scheduler.scheduleOneOffTask(
                0,
                "com.lantavia.antivirus.action.THIRD_NOTIFICATION_ALARM",
                null,
                UpgradeToBmsReceiver.SECOND_NOTIFICATION_DELAY,
                false,
                false
            )

            scheduler.scheduleOneOffTask(
                0,
                "com.lantavia.antivirus.action.CANCEL_ALL_ALARMS",
                null,
                UpgradeToBmsReceiver.FIRST_NOTIFICATION_DELAY,
                false,
                false
            )
        } else {
            // Worked mapping: opened 3 days ago gives 4, shown through time_left_to_upgrade; 6
            // days ago gives 1, and 7 or more gives 0, both shown as offer_ends_today. daysLeft
            // goes above 7 only when the stored time is in the future (clock moved back), and then
            // the text is empty.
            val days = daysLeft
            binding.timeLeftToUpgrade.text = if (days == 0L || days == 1L) {
                getString(R.string.offer_ends_today)
            } else if (days in 2L..7L) {
                String.format(getString(R.string.time_left_to_upgrade), days.toString())
            } else {
                ""
            }

            // Expiry is recorded once, on the first opening after the window has closed; the
            // hasEntry check keeps markSeen from running again.
            if (days == 0L && !prefs.hasEntry("UPGRADE_OPTION_EXPIRED")) {
                prefs.markSeen("UPGRADE_OPTION_EXPIRED")
            }
        }

        binding.xButton.setOnClickListener { onCloseClick() }
        binding.installBmsButton.setOnClickListener { onUpgradeClick(scheduler) }
    }

    private fun onCloseClick() {
        // Pops only while this overlay is the current destination, so a second tap after
        // navigation has moved on does not pop an unrelated screen.
        if (findNavControllerOrNull()?.currentDestination?.id == R.id.overlayUpgradeFragment) {
            findNavControllerOrNull()?.popBackStack()
        }
    }

    private fun onUpgradeClick(scheduler: BDTaskScheduler) {
        EventTracker.getInstance().trackIpmAdDisplayed(
            "install",
            "upgrade_to_bms",
            source,
            promoNotification
        )

        // Once the user chooses to install, the later reminder is dropped; the CANCEL_ALL_ALARMS
        // task stays scheduled.
        scheduler.cancelOneOffTask("com.lantavia.antivirus.action.THIRD_NOTIFICATION_ALARM")

        AppHelper.openSecurityAppOrStore(
            AnalyticsEvent.UPSELL_UPGRADE_TO_BMS,
            context,
            "upsell"
        )
    }

    companion object {
        /**
         * Promo code of the last notification posted in this process, used to tag the auto_dismiss
         * event for the notification being replaced; it starts at 0 after a process restart.
         */
        private var lastPromoCode = 0

        // Days remaining out of the 7-day offer window since the overlay was first opened
        val daysLeft: Long
            get() {
                val prefs = AppServices.getPreferences()

                val now = System.currentTimeMillis()
                val installSeconds = prefs.getLongValue("UPGRADE_OVERLAY_OPEN_KEY")
                // The stored value is in milliseconds, written with currentTimeMillis. toDays
                // truncates, so 2.5 days elapsed gives 2 and returns 5, and anything past 7 full
                // days clamps to 0.
                val passedDays = TimeUnit.MILLISECONDS.toDays(now - installSeconds)
                return if (7L >= passedDays) {
                    7L - passedDays
                } else {
                    0L
                }
            }

        private fun createPromoIntent(ctx: Context, promoCode: Int): Intent {
            // CLEAR_TOP with SINGLE_TOP makes an existing MainActivity instance on top receive the
            // intent through onNewIntent instead of a new instance being created.
            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                putExtra("source", "upgrade_to_bms")
                putExtra("SOURCE", "upgrade_to_bms_notification")
                putExtra("START_FROM_NOTIFICATION", true)
                putExtra("promo_notification", promoCode.toString())
            }

            return intent
        }

        @JvmStatic
        fun sendPromoNotification(context: Context?, promoCode: Int) {
            var title = ""
            var text = ""
            when (promoCode) {
                1 -> {
                    title = context?.getString(R.string.upgrade_notification_title_1) ?: ""
                    text = context?.getString(R.string.upgrade_notification_1) ?: ""
                }

                2 -> {
                    title = context?.getString(R.string.upgrade_notification_title_2) ?: ""
                    text = context?.getString(R.string.upgrade_notification_2) ?: ""

                }

                3 -> {
                    title = context?.getString(R.string.upgrade_notification_title_3) ?: ""
                    text = context?.getString(R.string.upgrade_notification_3) ?: ""
                }

                else -> {}
            }

            val intent = context?.let { createPromoIntent(it, promoCode) }
            // Passed as the options argument of PendingIntent.getActivity; the extras the fragment
            // reads come from createPromoIntent.
            val bundle = Bundle().apply {
                putString("SOURCE", "upgrade_to_bms_notification")
                putString("promo_notification", promoCode.toString())
            }

            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // A previous promo notification still showing is reported as auto-dismissed before being replaced
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNotifications = notificationManager.activeNotifications
                activeNotifications.forEach {
                    // The id 1203 is the same one used to post below, so a match means an earlier
                    // promo notification is still on screen; activeNotifications needs API 23,
                    // hence the version check.
                    if (it.id == 1203) {
                        EventTracker.getInstance().trackNotificationShown(
                            "upgrade_to_bms",
                            null,
                            "auto_dismiss",
                            "SECURITY",
                            Pair("promo_notification", lastPromoCode.toString()),
                        )
                    }
                }
            }

            EventTracker.getInstance().trackNotificationShown(
                "upgrade_to_bms",
                null,
                "shown",
                "SECURITY",
                Pair("promo_notification", promoCode.toString())
            )

            // Updated only after the auto_dismiss event, so that event carries the previous code
            // and not the new one.
            lastPromoCode = promoCode

            val contentIntent = if (context != null && intent != null) {
                // The request code equals the notification id. Intents that differ only in extras
                // match an existing PendingIntent, so whether the new promo code reaches it
                // depends on pendingFlags.
                PendingIntent.getActivity(
                    context,
                    1203,
                    intent,
                    HighPriorityNotifier.INSTANCE.pendingFlags,
                    bundle
                )
            } else null

            // Swiping the notification away goes to DismissNotificationReceiver, tagged with this
            // promo code.
            val deletePendingIntent = if (context != null) {
                DismissNotificationReceiver.createDismissIntent(
                    context,
                    "upgrade_to_bms",
                    null,
                    Pair("promo_notification", promoCode.toString())
                )
            } else null

            if (context != null) {
                // Posting with id 1203 replaces any promo notification still showing, which is why
                // the auto_dismiss check runs first.
                NotificationsUtils.showNotification(
                    context,
                    "SECURITY",
                    1203,
                    title,
                    text,
                    R.drawable.notification_app_logo,
                    R.color.notification_icon_color,
                    true,
                    false,
                    false,
                    contentIntent,
                    deletePendingIntent
                )
            }
        }
    }
}
