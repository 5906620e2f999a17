/*
 * Runs the main dashboard screen. It inflates the binding, gets a ScanViewModel from a factory
 * built on the malware data source, and observes three LiveData streams against the view
 * lifecycle: scan state, the scan-running flag and scan totals. Each scan-state change goes
 * through onScanStateChanged, which plays a Lottie intro that chains into a looping animation,
 * restyles the scan button and its shadow, syncs the storage views and may add the rate-us card. A
 * scan button click is routed by the current state either to a stop-scan confirmation dialog or to
 * startScan, which may first request storage permission with request code 10, answered in
 * onActivityResult. The binding is nulled in onDestroyView, so posted runnables and animation
 * listeners check it before touching views.
 */
package com.lantavia.antivirus.dashboard

import android.animation.Animator
import android.app.Dialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieListener
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.antivirus.BDApplication
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppHelper
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.antivirus.permissions.PermissionManager
import com.lantavia.scanner.Scanner
import app.ui.binding.DashboardFragmentBinding
import app.ui.binding.DialogStopScanBinding
import feedback.RateUsPrompt
import app.scanner.ThreatUtils
import app.startup.AnalyticsEvent
import app.main.findNavControllerOrNull
import app.ui.viewmodel.RateUsViewModel
import app.security.ScanComponents
import session.DashboardSession
import app.dashboard.areAnimationsEnabled
import app.dashboard.DashboardAnimations
import app.dashboard.DashboardRepositoryProvider
import app.dashboard.postponeTrialReminder
import app.dashboard.shouldShowRateUs

/**
 * Acts as the click listener for the scan button and as the RateUsPrompt.Listener that receives
 * callbacks from the rate-us child fragment.
 */
class DashboardFragment : Fragment(R.layout.fragment_dashboard), View.OnClickListener,
    RateUsPrompt.Listener {

    /**
     * Non-null only between onCreateView and onDestroyView; code that can run later, such as
     * posted runnables and animation or Lottie listeners, checks it for null before using
     * requireBinding.
     */
    private var binding: DashboardFragmentBinding? = null
    /**
     * Assigned in onCreateView through ViewModelProvider with this fragment as owner, so a
     * recreated view gets the same instance while the fragment lives.
     */
    private lateinit var scanningViewModel: ScanViewModel
    /**
     * Holds the stop-scan confirmation dialog while it is shown; dismissDialog clears it, so a
     * later call finds nothing left to dismiss.
     */
    private var dialog: Dialog? = null
    /**
     * Fragment-scoped; supplies the Animation objects and the shortcut card data used below.
     */
    private val animationViewModel by viewModels<DashboardAnimations>()
    /**
     * Read for lastScanningState and the upgrade flags, and written when the rate-us feedback is
     * marked as shown.
     */
    private val settings = AppServices.getPreferences()

    /**
     * Throws if read before onCreateView or after onDestroyView; asynchronous paths test binding
     * first.
     */
    private val requireBinding: DashboardFragmentBinding get() = binding!!

    /**
     * Called by the scan-running observer: the rotating circle stops while a scan runs and
     * restarts afterwards only if the device allows animations. Without a view or context it does
     * nothing.
     */
    private fun updateScanAnimation(isScanRunning: Boolean) {
        if (binding == null) {
            return
        }
        val context = context ?: return
        if (isScanRunning) {
            requireBinding.bigCircleAnimation.clearAnimation()
        } else if (areAnimationsEnabled(context)) {
            requireBinding.bigCircleAnimation.startAnimation(animationViewModel.createRotateAnimation())
        }
    }

    /**
     * Called by the totals observer. Null and zero totals are ignored. Otherwise the difference
     * from the stored seen total is recorded as seen and shown; for example, total 12 with 9 seen
     * passes 3 to both addSeenScans and showNotSeenScans.
     */
    private fun onScanCountChanged(newScanTotal: Long?) {
        if (newScanTotal == null || newScanTotal == 0L) {
            return
        }
        context?.let { context ->
            val alreadySeen = ScanComponents.getScanStats(context).getSeenScansTotal()
            val notSeenSinceLastOpen = newScanTotal - alreadySeen
            ScanComponents.getScanStats(context).addSeenScans(notSeenSinceLastOpen)
            // showNotSeenScans reads the seen total again after addSeenScans has run, so it works
            // with the value stored after this update.
            showNotSeenScans(context, notSeenSinceLastOpen)
        }
    }

    /**
     * Asks the user to allow storage access so that the storage can be scanned.
     */
    private fun requestStoragePermission() {
        // Request code 10 is the one onActivityResult checks. When no request transaction is
        // started, a storage-scan event is tracked with the flags true and false.
        val transactionInitiated = PermissionManager.startPermissionRequest(
            this, 10,
            PermissionManager.storagePermissions,
            R.string.perm_malware_storage_content,
            R.string.perm_malware_storage_content_descriptive,
            R.string.perm_malware_toast
        )
        if (!transactionInitiated) {
            EventTracker.getInstance().trackStorageScan(true, false)
        }

        // Refreshes the storage views one second later on the main looper, after the permission
        // flow has had time to change their state; refreshScanViews returns early if the view was
        // destroyed in the meantime.
        Handler(Looper.getMainLooper()).postDelayed({ refreshScanViews() }, 1000)
    }

    /**
     * Unlike syncScanViews, this also restarts the storage animation and leaves the switch state
     * untouched.
     */
    private fun refreshScanViews() {
        if (binding == null) {
            return
        }
        requireBinding.storageAnimation.visibility = scanningViewModel.getStorageVisibility()
        requireBinding.storageAnimation.refreshAnimation()
        requireBinding.summaryCard.visibility = scanningViewModel.getButtonStorageVisibility()
    }

    /**
     * Syncs the storage scan views and sets up the on/off switch for storage scan.
     */
    private fun setupScanSwitch() {
        // The switch is synced before the listener is attached, so this first isChecked assignment
        // does not reach the listener or start a permission request.
        syncScanViews()

        // Turning the switch on first asks for storage permission; in both directions the new
        // value is passed to the scanner.
        requireBinding.realtimeSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                requestStoragePermission()
            }
            Scanner.getInstance().setScanStorageStatus(checked)
        }
    }

    /**
     * This method does the following things:
     *      * sets the background of the button
     *      * changes the button text
     *      * sets the scan icon as compound drawable of the button
     *      * changes the color of the text
     *      * animates the button ("zoom in")
     */
    private fun styleScanningButton(currentState: Int) = with(requireBinding.scanButton) {
        setScanButtonWidth(true)
        // This applies the view model's icon, text and color first; the lines after it override
        // them with fixed values for this style.
        updateScanButtonTint()
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scan_device_button, 0, 0, 0)
        text = getString(R.string.scan_device_button_text)
        // The label starts transparent so it stays hidden during the zoom-in; onAnimationEnd makes
        // it white.
        setTextColor(ContextCompat.getColor(requireContext(), R.color.transparent))
        setBackgroundResource(R.drawable.scan_device_button_background)
        val padding = resources.getDimension(R.dimen.dashboard_scan_button_horizontal_margin).toInt()
        setPadding(padding, 0, padding, 0)
        val animation = animationViewModel.createZoomInAnimation()

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                binding?.let {
                    // currentState was captured when the style was applied. If the state changed
                    // during the animation, for example from 1 to 2, the text stays transparent
                    // and the newer state's styling stands.
                    val currentViewModelState = scanningViewModel.getScanState()
                    // Only show the text if the state did not change since the animation started
                    if (currentViewModelState == currentState) {
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.text_white))
                    }
                }
            }

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        startAnimation(animation)
    }

    /**
     * This method does the following things:
     *      * sets the background of the button
     *      * sets the padding of the button
     *      * updates the text and tint of the button
     */
    private fun styleRescanButton(paddingResource: Int) {
        // The width becomes wrap_content and the given dimension is used as horizontal padding:
        // state 4 passes the scan button margin and state 8 passes the rescan margin.
        setScanButtonWidth(true)
        val scanButton = requireBinding.scanButton
        scanButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.white_button_blue_stroke)
        val padding = scanButton.resources.getDimension(paddingResource).toInt()
        scanButton.setPadding(padding, 0, padding, 0)
        updateScanButtonTint()
    }

    private fun playStateIntro(scanState: Int) {
        // States 8, 16, 32 and 256 share the threat intro, and 1 and 4 each have their own.
        val introAnimationAsset = when (scanState) {
            1 -> "dashboard_neutral_state_intro.json"
            4 -> "dashboard_safe_state_intro.json"
            8,
            16,
            32,
            256 -> "dashboard_threat_state_intro.json"
            else -> ""
        }
        requireBinding.lottieAnimation.apply {
            // Cancelling and dropping the previous listeners stops an earlier intro's end handler
            // from starting a loop after the state has moved on.
            cancelAnimation()
            removeAllAnimatorListeners()
            setAnimation(introAnimationAsset)
            addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // The listener removes itself so it runs once. loadLoopAnimation then picks
                    // the loop from the state current at that moment, not from the scanState
                    // passed here.
                    removeAnimatorListener(this)
                    loadLoopAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            // The intro plays once; the loop animation set later repeats.
            repeatCount = 0
            playAnimation()
        }
    }

    /**
     * Shows the stored seen total without the new-scans animation; called while the view is
     * created, before the totals observer has reported.
     */
    private fun showScanTotals() {
        context?.let { context ->
            val newTotal = ScanComponents.getScanStats(context).getSeenScansTotal()
            requireBinding.totalScansAnimation.setTotalScans(newTotal)
        }
    }

    /**
     * Runs on every onResume, so the texts and click listeners of all three shortcut cards, filled
     * from animationViewModel by index 0 to 2, are reapplied each time.
     */
    private fun bindShortcutCards() {
        val cards = listOf(
            requireBinding.includedSection,
            requireBinding.secondSection,
            requireBinding.thirdSection
        )
        cards.forEachIndexed { index, card ->
            val cardInfo = animationViewModel.getUpsellFragment(index)
            card.icon.setImageResource(cardInfo.iconRes)
            card.description.text = getString(cardInfo.titleRes)
            card.ctaText.text = getString(cardInfo.buttonTextRes)

            card.cardView.setOnClickListener { onShortcutClicked(cardInfo) }
        }
        val cardInfo = UpgradeOfferCard()
        val upgradeCardSlot = requireBinding.upgradeCardSlot
        // Once UPGRADE_OPTION_EXPIRED exists, or on first install, the upgrade card is hidden and
        // gets no click listener.
        val hasUpgradeOption = settings.hasEntry("UPGRADE_OPTION_EXPIRED")
        if (hasUpgradeOption || SharedUtils.isFirstInstall(context)) {
            upgradeCardSlot.container.visibility = View.GONE
            return
        }
        upgradeCardSlot.icon.setImageResource(cardInfo.iconRes)
        upgradeCardSlot.description.text = getString(cardInfo.titleRes)
        upgradeCardSlot.label.text = getString(cardInfo.labelRes)
        upgradeCardSlot.ctaText.text = getString(cardInfo.buttonTextRes)
        upgradeCardSlot.container.setOnClickListener { onUpgradeClicked(cardInfo) }
    }

    /**
     * Both card handlers write UPGRADE_OVERLAY_OPENED only while the offer has not expired.
     * Shortcut cards store true and the upgrade card stores false, then the card navigates.
     */
    private fun onShortcutClicked(cardInfo: DashboardCard) {
        val preferences = AppServices.getPreferences()
        if (!preferences.hasEntry("UPGRADE_OPTION_EXPIRED")) {
            preferences.setBooleanFlag("UPGRADE_OVERLAY_OPENED", true)
        }
        cardInfo.navigate(this)
    }

    private fun onUpgradeClicked(cardInfo: UpgradeOfferCard) {
        val preferences = AppServices.getPreferences()
        if (!preferences.hasEntry("UPGRADE_OPTION_EXPIRED")) {
            preferences.setBooleanFlag("UPGRADE_OVERLAY_OPENED", false)
        }
        cardInfo.navigate(this)
    }

    /**
     * This method does the following things:
     *      * sets the width of the button
     *      * sets the background of the button
     *      * hides the scan button shadow
     *      * updates the text and tint of the button
     */
    private fun resetScanButton() {
        val scanButton = requireBinding.scanButton
        // The button gets a fixed width read from the dashboard_scan_button_height dimension
        // instead of wrap_content.
        setScanButtonWidth(false, R.dimen.dashboard_scan_button_height)

        // If a rescan is possible, the background cross-fades from the scan background to the x
        // background over 350 ms.
        if (scanningViewModel.isCanRescan()) {
            val startScanDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.scan_device_button_background)
            val rescanDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.x_button_background)
            val transitionDrawables = TransitionDrawable(arrayOf(startScanDrawable, rescanDrawable))
            transitionDrawables.isCrossFadeEnabled = true
            scanButton.background = transitionDrawables
            transitionDrawables.startTransition(350)
        } else {
            // If the stored lastScanningState is already 2, the background is applied at once,
            // otherwise after 150 ms. The posted block applies it only if the view still exists
            // and the state is still 2.
            val delay = if (settings.lastScanningState == 2) 0L else 150L
            Handler(Looper.getMainLooper()).postDelayed({
                if (binding != null) {
                    context?.let { context ->
                        // Only apply the background if the state is still the same
                        if (scanningViewModel.getScanState() == 2) {
                            scanButton.background =
                                ContextCompat.getDrawable(context, R.drawable.x_button_background)
                        }
                    }
                }
            }, delay)
        }
        // The shadow is hidden here, and updateShadowVisibility, run afterwards by
        // onScanStateChanged, also returns GONE for state 2.
        requireBinding.scanButtonShadow.visibility = View.GONE
        updateScanButtonTint()
    }

    private fun showRateUsCard() {
        // postponeTrialReminder runs on every call, even when no card is added.
        postponeTrialReminder()
        val rateUsTag = RateUsViewModel::class.java.simpleName
        val shownFragment = childFragmentManager.findFragmentByTag(rateUsTag)
        // The tag lookup keeps repeated calls, from onResume and each state change, from stacking
        // a second card. The shown event is tracked only when a card is actually added.
        // onRateUsDismissed looks the fragment up by the same tag.
        if (shouldShowRateUs() && shownFragment == null) {
            requireBinding.contentFrame.visibility = View.VISIBLE
            childFragmentManager.beginTransaction()
                .add(R.id.rate_us_card_container, RateUsViewModel(), rateUsTag)
                .commit()
            EventTracker.getInstance().trackVisualElement(
                "rate_us",
                "dashboard",
                "shown"
            )
        }
    }

    /**
     * Plays the shrink animation on the status icon only when the stored lastScanningState is 2;
     * the tablet check result is passed to createShrinkAnimation.
     */
    private fun animateLayoutForTablet() {
        if (settings.lastScanningState == 2) {
            context?.let {
                requireBinding.statusIcon.startAnimation(
                    animationViewModel.createShrinkAnimation(
                        BDUtils.isTablet(
                            it
                        )
                    )
                )
            }
        }
    }

    /**
     * Copies view-model state into the summary card, the storage animation and the switch. It runs
     * at setup, on resume and after each state change.
     */
    private fun syncScanViews() {
        requireBinding.summaryCard.visibility = scanningViewModel.getButtonStorageVisibility()
        requireBinding.storageAnimation.visibility = scanningViewModel.getStorageVisibility()
        requireBinding.realtimeSwitch.isChecked = scanningViewModel.isStorageReady()
    }

    private fun updateShadowVisibility(scanState: Int) {
        // States 1, 32 and 256 show the shadow, and 4 shows it only when a rescan is possible; 2,
        // 8, 16 and any other value hide it.
        val shadowVisibility = when (scanState) {
            1 -> View.VISIBLE
            2 -> View.GONE
            4 -> if (scanningViewModel.isCanRescan()) View.VISIBLE else View.GONE
            32,
            256 -> View.VISIBLE
            else -> View.GONE
        }
        with(requireBinding.scanButtonShadow) {
            visibility = shadowVisibility
            // A visible shadow fades in again on every call, so repeated state changes replay the
            // fade.
            if (visibility == View.VISIBLE) {
                startAnimation(animationViewModel.createFadeInAnimation())
            } else {
                clearAnimation()
            }
        }
    }

    private fun updateScanButtonTint() {
        val scanButton = requireBinding.scanButton
        val buttonTintColor = scanningViewModel.getButtonColor()
        scanButton.setCompoundDrawablesWithIntrinsicBounds(
            scanningViewModel.getButtonIcon(), 0, 0, 0
        )
        // The view model returns an optional string resource id; null gives an empty label.
        scanButton.text = scanningViewModel.getButtonText()?.let { getString(it) } ?: ""
        scanButton.setTextColor(
            ContextCompat.getColor(requireContext(), buttonTintColor)
        )
        // The first compound drawable is the left slot and is null when there is no icon. The same
        // tint color is used for the text and, through SRC_ATOP, for the icon.
        scanButton.compoundDrawables.firstOrNull()?.setColorFilter(
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireContext(), buttonTintColor
                ), PorterDuff.Mode.SRC_ATOP
            )
        )
    }

    /**
     * This method sets the scan button width. This can be either wrap_content if setWrapContent is
     * true, or the provided width dimension (via widthResource)
     * @param setWrapContent if true, the width will be wrap_content, otherwise it will be the
     * provided width (via widthResource)
     * @param widthResource the specific width for the scan button, if setWrapContent is false
     */
    private fun setScanButtonWidth(setWrapContent: Boolean, widthResource: Int = 0) {
        val width = if (setWrapContent) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            resources.getDimension(widthResource).toInt()
        }
        with(requireBinding.scanButton) {
            // Assigning layoutParams back makes the view request a new layout; changing the width
            // field alone would not.
            val params = layoutParams as ViewGroup.LayoutParams
            params.width = width
            layoutParams = params
        }
    }

    /**
     * The count animates only when at least 2 scans are unseen and threatSummary reports no
     * threats. For example, 3 unseen with 0 threats calls animateNewScans(3, seen), while 1 unseen
     * just shows the total.
     */
    private fun showNotSeenScans(context: Context, notSeenSinceLastOpen: Long) {
        val alreadySeen = ScanComponents.getScanStats(context).getSeenScansTotal()
        if (notSeenSinceLastOpen >= 2 && scanningViewModel.threatSummary.count == 0) {
            requireBinding.totalScansAnimation.animateNewScans(notSeenSinceLastOpen, alreadySeen)
        } else {
            requireBinding.totalScansAnimation.setTotalScans(alreadySeen)
        }
    }

    /**
     * Plays the loop Lottie animation that corresponds to the current state of the dashboard
     */
    private fun loadLoopAnimation() {
        val context = context ?: return
        // Uses the same state mapping as playStateIntro, but reads the state at the moment the
        // intro ends.
        val animationAsset = when (scanningViewModel.getScanState()) {
            1 -> "dashboard_neutral_state_loop.json"
            4 -> "dashboard_safe_state_loop.json"
            8,
            16,
            32,
            256 -> "dashboard_threat_state_loop.json"
            else -> ""
        }
        // The composition loads asynchronously. The listener removes itself after the first result
        // and applies it only if a result arrived and the view still exists.
        val compositionResult = LottieCompositionFactory.fromAsset(context, animationAsset)

        compositionResult.addListener(object : LottieListener<LottieComposition> {
            override fun onResult(result: LottieComposition?) {
                compositionResult.removeListener(this)
                if (result != null && binding != null) {
                    with(requireBinding.lottieAnimation) {
                        setComposition(result)
                        // A repeatCount of -1 makes Lottie loop the animation without end.
                        repeatCount = -1
                        playAnimation()
                    }
                }
            }
        })
    }

    private fun checkUpgradeOverlay() {
        val preferences = AppServices.getPreferences()
        // Does nothing until UPGRADE_OVERLAY_OPEN_KEY has been stored.
        if (!preferences.hasEntry("UPGRADE_OVERLAY_OPEN_KEY")) {
            return
        }
        // When OverlayUpgradeFragment.daysLeft is 0, the offer is marked expired once, which also
        // stops the card handlers from writing UPGRADE_OVERLAY_OPENED.
        if (OverlayUpgradeFragment.daysLeft == 0L && !preferences.hasEntry("UPGRADE_OPTION_EXPIRED")) {
            preferences.markSeen("UPGRADE_OPTION_EXPIRED")
        }
        // When the offer has expired, or on first install, the upgrade card is hidden and its
        // notification is cancelled.
        if (settings.hasEntry("UPGRADE_OPTION_EXPIRED") || SharedUtils.isFirstInstall(context)) {
            requireBinding.upgradeCardSlot.container.visibility = View.GONE
            cancelUpgradeNotification()
        }
    }

    private fun cancelUpgradeNotification() {
        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the notification with id 1203.
        notificationManager.cancel(1203)
    }

    private fun dismissDialog() {
        // With no dialog shown, only the field is cleared.
        dialog?.dismiss()
        dialog = null
    }

    private fun closeDialog() {
        dismissDialog()
    }

    /**
     * Starts a scan depending on whether storage is allowed and accessible or not. If none of these
     * requirements are satisfied, a modal is displayed asking the user to allow access to storage.
     */
    private fun startScan() {
        // Once the first scan is complete, scans start without a permission check; before that,
        // storage permission is needed or it is requested.
        val isOnDemandScanCleared = ScanComponents.getScanStats(requireContext()).isFirstScanComplete()
        if (isOnDemandScanCleared) {
            scanningViewModel.startScan()
        } else if (Scanner.getInstance().hasStoragePermission()) {
            scanningViewModel.startScan()
        } else {
            requestStoragePermission()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On restore it returns early, so the redirect or tracking below runs only for a fresh
        // creation.
        if (savedInstanceState != null) {
            return
        }
        // Without a source argument nothing happens. The three infection sources forward straight
        // to the threats destination with that source; any other source is tracked as the
        // dashboard being opened.
        val source = arguments?.getString("source") ?: return
        when (source) {
            "malware_dialog",
            "new_infection_after_no_internet",
            "new_infection_after_on_mount" -> {
                val directions = DashboardNavigation.threatsAction(source)
                findNavControllerOrNull()?.navigate(directions)
            }
            else -> EventTracker.getInstance()
                .trackFeatureOpened(
                    "dashboard", "view", source
                )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DashboardFragmentBinding.inflate(inflater, container, false)

        // The factory passes the malware data source into ScanViewModel.
        val viewModelFactory = ScanViewModel.ViewModelFactory(ScanComponents.getMalwareDataSource(requireContext()))
        scanningViewModel = ViewModelProvider(this, viewModelFactory)[ScanViewModel::class.java]
        requireBinding.viewModel = scanningViewModel
        // Lets LiveData expressions in the layout follow the view lifecycle.
        requireBinding.lifecycleOwner = viewLifecycleOwner
        // Sets the main container's layout change animations to 200 ms.
        requireBinding.mainContainer.layoutTransition.setDuration(200)

        requireBinding.badgeIcon.setOnClickListener(::navigateToSettings)

        // The rotation starts here; updateScanAnimation stops or restarts it as the running flag
        // changes.
        if (areAnimationsEnabled(requireContext())) {
            requireBinding.bigCircleAnimation.startAnimation(animationViewModel.createRotateAnimation())
        }
        showScanTotals()
        setupScanSwitch()
        requireBinding.scanButton.setOnClickListener(this)
        // The secondary button opens the threats destination with the "dashboard" source.
        requireBinding.secondaryButton.setOnClickListener(::navigateFromDashboard)

        // Paired with DashboardSession.stop in onDestroyView, so each session lasts as long as the
        // view.
        DashboardSession.start()

        return requireBinding.root
    }

    /**
     * Navigates to the settings screen
     */
    private fun navigateToSettings(view: View) {
        // Navigation runs only while the current destination is the dashboard, so a second tap
        // after leaving the screen does not try an action the new destination lacks.
        if (findNavControllerOrNull()?.currentDestination?.id == R.id.dashboardFragment) {
            findNavControllerOrNull()?.navigate(R.id.action_dashboardFragment_to_settingsFragment)
        }
    }

    /**
     * Navigates using the dashboard directions for the "dashboard" source
     */
    private fun navigateFromDashboard(view: View) {
        val directions = DashboardNavigation.threatsAction("dashboard")
        if (findNavControllerOrNull()?.currentDestination?.id == R.id.dashboardFragment) {
            findNavControllerOrNull()?.navigate(directions)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is cleared first, so async callbacks arriving during teardown see a null
        // binding. Then the dialog, the session and the rate-us child are released.
        binding = null
        dismissDialog()
        DashboardSession.stop()
        onRateUsDismissed()
    }

    override fun onResume() {
        super.onResume()
        // The view model refreshes the scan state only when no background scan is scheduled; the
        // later steps run every time.
        if (!ThreatUtils.isBackgroundScanScheduled(requireContext())) {
            scanningViewModel.updateScanState()
        }
        syncScanViews()
        showRateUsCard()
        checkUpgradeOverlay()
        bindShortcutCards()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Watch for scan state changes
        scanningViewModel.getScanStateLiveData().observe(viewLifecycleOwner) { onScanStateChanged(it) }
        scanningViewModel.getScanRunningLiveData().observe(viewLifecycleOwner) { updateScanAnimation(it) }
        ScanComponents.getScanTotalsRepository(requireContext()).count
            .observe(viewLifecycleOwner) { onScanCountChanged(it) }
        // The status text is refreshed only for state 4.
        if (scanningViewModel.getScanState() == 4) {
            scanningViewModel.updateStatusText()
        }
    }

    private fun onScanStateChanged(newScanState: Int?) {
        // States 1, 16, 32 and 256 share the scanning button style. State 4 uses it only when a
        // rescan is possible, and state 8 always uses the rescan style.
        when (newScanState) {
            1,
            32,
            16,
            256 -> {
                playStateIntro(newScanState!!)
                animateLayoutForTablet()
                styleScanningButton(newScanState!!)
            }
            4 -> {
                playStateIntro(4)
                animateLayoutForTablet()
                if (scanningViewModel.isCanRescan()) {
                    styleScanningButton(newScanState!!)
                } else {
                    styleRescanButton(
                        R.dimen.dashboard_scan_button_horizontal_margin
                    )
                }
                context?.let { context ->
                    val repository = DashboardRepositoryProvider.getRepository(context)
                    // State 4 resets the stored malware count to 0 and passes the seen scan total
                    // to checkScanMilestone.
                    AppServices.getPreferences().malwareCount = 0
                    repository.checkScanMilestone(context, ScanComponents.getScanStats(context).getSeenScansTotal())
                }
            }
            8 -> {
                playStateIntro(8)
                animateLayoutForTablet()
                styleRescanButton(R.dimen.dashboard_rescan_horizontal_margin)
            }
            2 -> {
                // If the stored lastScanningState is already 2, the pop animation gets
                // shouldAnimate false, matching the immediate background change in
                // resetScanButton.
                val shouldAnimate = settings.lastScanningState != 2
                requireBinding.statusIcon.startAnimation(
                    animationViewModel.createPopAnimation(
                        BDUtils.isTablet(
                            BDApplication.instance
                        ), shouldAnimate
                    )
                )
                resetScanButton()
            }
        }
        // Any state other than 2 closes the stop-scan dialog, so it stays open only while the
        // state is 2.
        if (newScanState != 2) {
            dismissDialog()
        }
        syncScanViews()
        updateShadowVisibility(newScanState!!)
        showRateUsCard()
    }

    // Rate us card callbacks

    override fun onRateClicked() {
        try {
            // Opens the store listing through a market: URI in a new task.
            val uri = Uri.parse("market://details?id=com.lantavia.antivirus")
            val rateUsIntent = Intent(Intent.ACTION_VIEW, uri)
            rateUsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(rateUsIntent)
            // The feedback flag is set only after startActivity succeeds; when no activity handles
            // the URI the exception is caught and the flag stays unset.
            settings.isRateUsFeedbackShown = true
        } catch (exception: ActivityNotFoundException) {
        }
    }

    override fun onExtraSecurityClicked() {
        AppHelper.openSecurityAppOrStore(
            AnalyticsEvent.UPSELL_BMS_FROM_RATE_US, context, "extra_security_from_simple_rate_us"
        )
        // Unlike onRateClicked, this marks the feedback as shown whatever the open call does.
        settings.isRateUsFeedbackShown = true
    }

    override fun onRateUsDismissed() {
        val rateUsTag = RateUsViewModel::class.java.simpleName
        val shownRateUsFragment = childFragmentManager.findFragmentByTag(rateUsTag)
        if (shownRateUsFragment != null) {
            // commitAllowingStateLoss is used because this also runs from onDestroyView, which can
            // come after state has been saved. The content frame is hidden only when a card was
            // actually present.
            childFragmentManager.beginTransaction().remove(shownRateUsFragment).commitAllowingStateLoss()
            binding?.contentFrame?.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        // State 2 builds the stop-scan confirmation dialog. States 1, 4, 8, 16, 32 and 256 close
        // any dialog and call startScan. Any other state ignores the click.
        when (scanningViewModel.getScanState()) {
            2 -> {
                // Ask the user to confirm stopping the running scan
                context?.let { context ->
                    dialog = Dialog(context).apply {
                        // Removes the window's default background so only the inflated layout is
                        // drawn.
                        window?.setBackgroundDrawableResource(R.color.transparent)
                        // Android requires window features to be requested before setContentView.
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        val dialogBinding = DialogStopScanBinding.inflate(layoutInflater)
                        setContentView(dialogBinding.root)
                        setCanceledOnTouchOutside(true)
                        // Cancelling by back or an outside touch also clears the dialog field
                        // through dismissDialog.
                        setOnCancelListener { dismissDialog() }
                        dialogBinding.positiveButton.setOnClickListener {
                            scanningViewModel.stopScan()
                            dismissDialog()
                        }
                        dialogBinding.negativeButton.setOnClickListener {
                            dismissDialog()
                        }
                        show()
                    }
                }
            }
            4 -> {
                closeDialog()
                startScan()
            }
            1 -> {
                closeDialog()
                startScan()
            }
            8,
            16,
            32,
            256 -> {
                closeDialog()
                startScan()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 10 matches the storage permission request above.
        if (requestCode == 10) {
            // The storage-scan event is tracked with true and true only when permission is held
            // and storage scanning is switched on.
            if (Scanner.getInstance().hasStoragePermission() && Scanner.getInstance().getScanStorageStatus()
            ) {
                EventTracker.getInstance().trackStorageScan(true, true)
            }
            // The scan starts whenever the first scan is not yet complete, whatever the permission
            // outcome.
            if (!ScanComponents.getScanStats(requireContext()).isFirstScanComplete()) {
                scanningViewModel.startScan()
            }
        }
    }

    companion object
}
