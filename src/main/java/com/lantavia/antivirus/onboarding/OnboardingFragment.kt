/*
 * Runs the onboarding screen, where the user must tick the terms checkbox before the
 * enable-protection button will finish onboarding. The checkbox feeds viewModel.setEnabled, and
 * the view model's enabled LiveData drives the button's activated look. A click while enabled is
 * true completes onboarding, turns on event tracking, sets up onboarding and then navigates.
 * Creating the view schedules a one-day reminder broadcast, and both reminder tasks are cancelled
 * once viewModel.status reports true. If the EULA was already accepted, onCreate navigates away at
 * once and the screen is skipped.
 */
package com.lantavia.antivirus.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.binding.OnboardingBinding
import androidx.fragment.app.Fragment
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppHelper
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.antivirus.receivers.OnBoardingReceiver
import app.features.TextUtilsKt.setLinkText
import app.features.ToastUtilsKt.showToastAbove
import app.main.findNavControllerOrNull
import app.onboarding.OnboardingUtils
import app.onboarding.OnboardingViewModel

class OnboardingFragment : Fragment() {

    /**
     * Nullable because onDestroyView clears it; getBinding throws if it is read while no view
     * exists.
     */
    private var binding: OnboardingBinding? = null
    private val getBinding: OnboardingBinding
        get() = binding!!

    private lateinit var viewModel: OnboardingViewModel

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Navigation happens only while this fragment is still the current destination, so a
        // repeated onCreate never navigates from some other screen.
        if (AppServices.getPreferences().isEulaAccepted) {
            (findNavControllerOrNull()?.takeIf { (it.currentDestination?.id == R.id.onboardingFragment)})?.apply {
                if (AppHelper.isThirdPartyLicensed()) {
                    findNavControllerOrNull()?.navigate(R.id.action_global_overlayIsBmsInstalledFragment)
                } else {
                    // Takes source from the activity intent extras; missing extras or a null
                    // source both fall back to "launcher".
                    findNavControllerOrNull()?.navigate(OnboardingFragmentDirections.createDirections(activity?.intent?.extras?.let {
                        OnboardingFragmentArgs.fromBundle(it).source
                    } ?: "launcher"))
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = OnboardingBinding.inflate(inflater, container, false)
        // A fresh view model is made for each view, and the reminder scheduled below is requested
        // on every onCreateView, with a delay of OnBoardingReceiver.getOneDaySeconds() (86,400
        // seconds).
        viewModel = OnboardingViewModel()

        // used for user engagement notifications
        BDTaskScheduler.getInstance(context)
                .scheduleOneOffTask(0,
                        "com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_FIRST_DAY",
                        null, OnBoardingReceiver.getOneDaySeconds(), false, false)

        setLinkText(getBinding.termsOfUseText, "eula")
        setLinkText(getBinding.privacyPolicyText, "privacy-policy")

        getBinding.termsAgreementCheckbox.setOnCheckedChangeListener { _, enabled ->
            viewModel.setEnabled(enabled)
        }

        // The activated state only changes how the button looks; the click handler checks enabled
        // again on its own.
        viewModel.enabled.observe(viewLifecycleOwner) {
            getBinding.enableProtectionButton.isActivated = it
        }

        // Cancels the first-day one-off task and the every-four-days periodic task that
        // OnBoardingReceiver starts, so no reminders follow a finished onboarding.
        viewModel.status.observe(viewLifecycleOwner) {
            if (it) {
                BDTaskScheduler.getInstance(context).cancelOneOffTask("com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_FIRST_DAY")
                BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.antivirus.action.ON_BOARDING_NOT_CONFIGURED_EVERY_FOUR_DAYS")
            }
        }

        // The button starts inactive to match enabled, which has no value until the checkbox is
        // first toggled.
        getBinding.enableProtectionButton.isActivated = false
        getBinding.enableProtectionButton.setOnClickListener {
            // A null value (checkbox never touched) counts as not agreed and leads to the toast
            // branch.
            if (viewModel.enabled.value == true) {
                viewModel.completeOnboarding()

                EventTracker.getInstance().setTrackingEnabled(true)

                // Onboarding setup and tracking are done before navigating, so they run even when
                // the destination check below fails.
                OnboardingUtils.setUpOnboarding(requireContext())
                (findNavControllerOrNull()?.takeIf { (it.currentDestination?.id == R.id.onboardingFragment) })?.apply {
                    if (AppHelper.isThirdPartyLicensed()) {
                        findNavControllerOrNull()?.navigate(R.id.action_global_overlayIsBmsInstalledFragment)
                        // Leaves the listener so the dashboard navigation below is skipped for
                        // third-party licensed installs.
                        return@setOnClickListener
                    }

                    // Source is "onboarding" here, unlike the "launcher" fallback used when
                    // onCreate skips the screen.
                    findNavControllerOrNull()?.navigate(OnboardingFragmentDirections.createDirections("onboarding"))
                }
            } else {
                // Shows the hint positioned above the agreement area inside the content layout.
                showToastAbove(getBinding.contentLayout, getBinding.agreementLayout, R.string.onboarding_toast)
            }
        }

        return getBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the destroyed view hierarchy is not kept reachable from the
        // fragment.
        binding = null
    }

}
