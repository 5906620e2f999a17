package com.lantavia.antivirus.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.startup.AnalyticsEvent
import app.ui.binding.BmsInstalledBinding
import com.lantavia.antivirus.AppHelper

/**
 * Shown instead of the app while the companion security app protects the device with its own
 * licence. Its button opens the companion app.
 */
class OverlayIsBmsInstalledFragment : Fragment() {
    private var _binding: BmsInstalledBinding? = null
    private val binding: BmsInstalledBinding
        get() = checkNotNull(_binding)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BmsInstalledBinding.inflate(inflater, container, false)
        binding.ctaButton.setOnClickListener {
            AppHelper.openSecurityAppOrStore(
                AnalyticsEvent.DIALOG_HAVE_BMS_ACTIVATED_LAUNCH,
                requireContext(),
                "bms_installed"
            )
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
