/*
 * The view binding lives only between onCreateView and onDestroyView. Each navigation first checks
 * that this overlay is still the current destination, so a second tap after the first has
 * navigated does nothing.
 */
package com.lantavia.antivirus.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.main.findNavControllerOrNull
import app.startup.AnalyticsEvent
import app.ui.binding.FragmentCompleteProtectionOverlayBinding
import com.lantavia.antivirus.AppHelper
import com.lantavia.antivirus.R

/**
 * Offered after the last threat is removed: the companion security app for complete protection.
 * "Try" opens the security-app upsell overlay, "see more details" its store page.
 */
class CompleteProtectionOverlayFragment : Fragment() {
    /**
     * The non-null getter throws IllegalStateException when used outside the view's lifetime.
     */
    private var _binding: FragmentCompleteProtectionOverlayBinding? = null
    private val binding: FragmentCompleteProtectionOverlayBinding
        get() = checkNotNull(_binding)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCompleteProtectionOverlayBinding.inflate(inflater, container, false)
        binding.closeButton.setOnClickListener { onCloseClick() }
        binding.tryBmsButton.setOnClickListener {
            // After a first tap has navigated away, the current destination differs, so a second
            // tap cannot fire an action that the new destination does not know.
            if (findNavControllerOrNull()?.currentDestination?.id == R.id.completeProtectionOverlayFragment) {
                findNavControllerOrNull()?.navigate(TryBmsNavigation.createAction(1, "complete_protection"))
            }
        }
        binding.seeMoreDetailsButton.setOnClickListener {
            AppHelper.openSecurityAppOrStore(
                AnalyticsEvent.UPSELL_UPGRADE_TO_BMS,
                requireContext(),
                "complete_protection"
            )
        }
        return binding.root
    }

    private fun onCloseClick() {
        // The same guard stops a double tap from popping two entries off the back stack.
        if (findNavControllerOrNull()?.currentDestination?.id == R.id.completeProtectionOverlayFragment) {
            findNavControllerOrNull()?.popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views so the fragment does not hold them after its view is destroyed.
        _binding = null
    }
}
