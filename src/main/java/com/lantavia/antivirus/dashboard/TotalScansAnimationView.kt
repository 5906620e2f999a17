/*
 * Shows a scan counter that, when new scans arrive, first reads "+N new scans" beside two pulsing
 * circles and then flips to show the stored total. animateNewScans sets the text and attaches two
 * pulse sets, whose listener counts down their repeatCount and calls startFlip once it reaches
 * zero. The flip turns the filled circle and the text in two halves, and the end of the text's
 * first half swaps in the total. The animationRunning flag limits the flip to one run per
 * animateNewScans call.
 */
package com.lantavia.antivirus.dashboard

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.lantavia.antivirus.R
import app.ui.binding.TotalScansAnimationBinding
import app.features.TextUtilsKt

class TotalScansAnimationView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    // Set to null on detach; every other access goes through getBinding, which asserts non-null.
    private var binding: TotalScansAnimationBinding? =
        TotalScansAnimationBinding.inflate(LayoutInflater.from(context), this, true)
    private var animationRunning = false
    private var totalScans = 0L
    private val halfFlipDuration = resources.getInteger(R.integer.half_flip_animation_duration).toLong()
    private val oneSecondDuration = resources.getInteger(R.integer.one_second_in_ms).toLong()

    // Restarts the pulse set until its repeat count runs out, then starts the flip
    private class RepeatingAnimationListener(
        private val set: AnimationSet,
        private val view: TotalScansAnimationView
    ) : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
            // Do nothing
        }

        // Restarts the set after every run. With repeatCount 3, the start callback lowers it to 2,
        // 1 and 0 over three runs. Only the end of the run that reached 0 drops this listener and
        // begins the flip, and the restart made just before that check plays on without a
        // listener.
        override fun onAnimationEnd(animation: Animation?) {
            set.reset()
            set.start()

            if (0 == set.repeatCount) {
                set.setAnimationListener(null)
                view.startFlip()
            }
        }

        override fun onAnimationStart(animation: Animation?) {
            // The repeat count is lowered on each start and read in onAnimationEnd as the number
            // of runs left.
            set.repeatCount--
        }
    }

    private fun createAnimationSet(): AnimationSet {
        return AnimationSet(true).apply {
            fillBefore = false
            fillAfter = false
        }
    }

    private fun AnimationSet.setAnimationListener() {
        this.setAnimationListener(RepeatingAnimationListener(this@setAnimationListener, this@TotalScansAnimationView))
    }

    // Loads a fresh animator from the resource each time and overrides its duration and delay, so
    // one resource serves both views.
    private fun loadFlipAnimator(animatorResource: Int, duration: Long, delay: Long, target: View): Animator {
        return AnimatorInflater.loadAnimator(context, animatorResource).apply {
            this.duration = duration
            this.startDelay = delay
            this.setTarget(target)
        }
    }

    private fun runFirstHalf() {
        val second = loadFlipAnimator(
            R.animator.first_half_flip,
            halfFlipDuration,
            oneSecondDuration,
            getBinding().filledCircle
        )
        val first = loadFlipAnimator(
            R.animator.first_half_flip,
            halfFlipDuration,
            oneSecondDuration,
            getBinding().totalScansText
        )
        // Only the text animator gets a listener; the circle has the same duration and delay, so
        // both finish together.
        first.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Do nothing
            }

            override fun onAnimationEnd(animation: Animator) {
                // Returns early once the view has been detached, since setTotalScans and
                // runSecondHalf reach the binding through getBinding.
                if (this@TotalScansAnimationView.binding == null) return

                setTotalScans()
                this@TotalScansAnimationView.runSecondHalf()
            }

            override fun onAnimationCancel(animation: Animator) {
                // Do nothing
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Do nothing
            }
        })
        second.start()
        first.start()
    }

    private fun startFlip() {
        // Both pulse sets reach this call; the flag lets only the first of them start the flip.
        if (animationRunning) return
        animationRunning = true

        getBinding().firstCircle.visibility = View.GONE
        getBinding().secondCircle.visibility = View.GONE

        runFirstHalf()
    }

    private fun runSecondHalf() {
        // The second half waits one half-flip duration, after the text was swapped at the end of
        // the first half.
        val second = loadFlipAnimator(
            R.animator.second_half_flip,
            halfFlipDuration,
            halfFlipDuration,
            getBinding().filledCircle
        )
        val first = loadFlipAnimator(
            R.animator.second_half_flip,
            halfFlipDuration,
            halfFlipDuration,
            getBinding().totalScansText
        )
        second.start()
        first.start()
    }

    private fun showNewScans(newScans: Long) {
        val context = context ?: return

        val scans = TextUtilsKt.formatCount(newScans)
        getBinding().totalScansNumber.text = context.getString(R.string.plus_new_scans, scans)
        getBinding().totalScansDescription.text = context.getString(R.string.new_scans)
    }

    fun animateNewScans(newScans: Long, newTotalScans: Long) {
        showNewScans(newScans)
        totalScans = newTotalScans
        // Cleared so that this round's pulses can start a new flip even if an earlier round left
        // the flag set.
        animationRunning = false
        getBinding().firstCircle.visibility = View.VISIBLE
        getBinding().secondCircle.visibility = View.VISIBLE

        val firstCircle = createAnimationSet().apply {
            addAnimation(AnimationUtils.loadAnimation(context, R.anim.first_circle_pulse))
            addAnimation(AnimationUtils.loadAnimation(context, R.anim.delay))
            // The first set holds the pulse and the delay animation, the second only its pulse;
            // both count down from 3.
            repeatCount = 3
            setAnimationListener()
        }
        val secondCircle = createAnimationSet().apply {
            addAnimation(AnimationUtils.loadAnimation(context, R.anim.second_circle_pulse))
            repeatCount = 3
            setAnimationListener()
        }

        getBinding().firstCircle.animation = firstCircle
        getBinding().secondCircle.animation = secondCircle
    }

    // Defaults to the stored total, which is how the flip callback shows it; passing a value also
    // replaces the stored total.
    fun setTotalScans(newTotalScans: Long = totalScans) {
        val context = context ?: return

        totalScans = newTotalScans
        getBinding().totalScansNumber.text = TextUtilsKt.formatCount(newTotalScans)
        getBinding().totalScansDescription.text = context.getString(R.string.total_scans)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The flip's end callback checks this null before touching any views.
        binding = null
    }

    private fun getBinding() = binding!!
}
