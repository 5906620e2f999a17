/*
 * Inflates the storage-scan icon layout into itself. Each refreshAnimation call starts a looping
 * pulse on the background only while the view is visible and animations are enabled; otherwise the
 * background stays still. Nothing here reacts to visibility changes, so callers call
 * refreshAnimation again after one.
 */
package com.lantavia.antivirus.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import app.dashboard.areAnimationsEnabled
import app.ui.binding.EnableStorageAnimationViewBinding
import com.lantavia.antivirus.R

/**
 * The "storage scan on" icon of the dashboard, whose background pulses while it is shown.
 */
class EnabledStorageAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding = EnableStorageAnimationViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun refreshAnimation() {
        // Clearing first keeps repeated calls from stacking pulses, and stops a running pulse once
        // the view is hidden.
        binding.background.clearAnimation()
        if (visibility == View.VISIBLE && areAnimationsEnabled(context)) {
            val pulse = AnimationUtils.loadAnimation(context, R.anim.first_circle_pulse)
            pulse.repeatCount = Animation.INFINITE
            binding.background.startAnimation(pulse)
        }
    }
}
