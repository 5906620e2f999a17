/*
 * Shows an upsell overlay for one of two products chosen by the overlayUpsellType navigation
 * argument; in analytics, 1 means the security app and any other value means VPN. onCreateView
 * passes the arguments to OverlayUpsellConfig, fills icon, texts and section visibility from its
 * fields, and reports "shown". The call-to-action button reports "try" and opens the store for
 * types 1 and 2, and view destruction reports "close". All events share the product and source
 * tags built from the type, the source argument and stored preference values.
 */
package com.lantavia.antivirus.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventTracker
import app.ui.binding.UpsellOverlayBinding
import app.main.findNavControllerOrNull
import app.dashboard.OverlayUpsellConfig
import app.dashboard.OverlayUpsellFragmentArgs
import app.support.AppUtils

class OverlayUpsellFragment : Fragment() {
    private var _binding: UpsellOverlayBinding? = null
    private val binding: UpsellOverlayBinding
        get() = checkNotNull(_binding)

    private val viewModel: OverlayUpsellConfig by viewModels()
    private val args: OverlayUpsellFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = UpsellOverlayBinding.inflate(inflater, container, false)

        // Type and source go into the view model before any of its fields are read below, and the
        // tag helpers read them back from it.
        viewModel.setOverlayUpsellType(args.overlayUpsellType)
        viewModel.setSource(args.source)

        binding.xButton.setOnClickListener { onCloseClick() }

        binding.appIcon.setImageResource(viewModel.iconRes)
        binding.appName.text = getString(viewModel.appNameRes)
        binding.description.text = getString(viewModel.descriptionRes)

        binding.bmsContent.root.visibility = viewModel.bmsVisibility
        binding.vpnContent.root.visibility = viewModel.vpnVisibility

        binding.ctaButton.text = getString(viewModel.ctaTextRes)
        EventTracker.getInstance().trackIpmAdDisplayed("shown", getProductTag(), getSourceTag(), null)

        binding.ctaButton.setOnClickListener { onGetClick() }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs on every view destruction, so leaving the screen by any route reports "close".
        EventTracker.getInstance().trackIpmAdDisplayed("close", getProductTag(), getSourceTag(), null)

        _binding = null
    }

    private fun onCloseClick() {
        if (findNavControllerOrNull()?.currentDestination?.id == R.id.overlayUpsellFragment) {
            findNavControllerOrNull()?.popBackStack()
        }
    }

    private fun onGetClick() {
        EventTracker.getInstance()
            .trackIpmAdDisplayed("try", getProductTag(), getSourceTag(), null)

        // 1 = security app upsell, 2 = VPN upsell
        when (viewModel.overlayUpsellType) {
            // Types other than 1 and 2 match no branch, so the tap only records the "try" event.
            1 -> {
                AppUtils.openPlayStore(
                    context,
                    R.string.bms_package_name,
                    R.string.overlay_upsell_encoded_params
                )
            }

            2 -> {
                AppUtils.openPlayStore(
                    context,
                    R.string.vpn_package_name,
                    R.string.overlay_upsell_encoded_params
                )
            }
        }
    }

    /**
     * Worked cases: type 2 with vpnUpsellType 3 gives "dashboard_wifi" whatever the source; type 1
     * from "dashboard" with bmsUpsellType 5 gives "dashboard_awards"; type 1 from any other source
     * gives "get_complete_protection".
     */
    private fun getSourceTag(): String {
        return if (viewModel.overlayUpsellType != 1) {
            getFeatureTag()
        } else if (viewModel.source == "dashboard") {
            getDashboardSource()
        } else {
            "get_complete_protection"
        }
    }

    private fun getProductTag(): String {
        return if (viewModel.overlayUpsellType == 1) "get_bms" else "get_vpn"
    }

    /**
     * Preferences are read on each call, so "shown" and "close" can carry different tags if the
     * value changes in between; unknown values fall to "dashboard_applock".
     */
    private fun getDashboardSource(): String {
        return when (AppServices.getPreferences().bmsUpsellType) {
            1 -> "dashboard_WP"
            2 -> "dashboard_accountprivacy"
            3 -> "dashboard_antitheft"
            4 -> "dashboard_autopilot"
            5 -> "dashboard_awards"
            6 -> "dashboard_app_anomaly"
            7 -> "dashboard_scam_alert"
            else -> "dashboard_applock"
        }
    }

    /**
     * Any value outside 1 to 3, including 0, gives "dashboard_anon".
     */
    private fun getFeatureTag(): String {
        return when (AppServices.getPreferences().vpnUpsellType) {
            1 -> "dashboard_multiplatform"
            2 -> "dashboard_global"
            3 -> "dashboard_wifi"
            else -> "dashboard_anon"
        }
    }
}
