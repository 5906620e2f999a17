/*
 * Spins its background drawable around the view centre while the Lottie content stays still. The
 * drawable is kept in backgroundDrawable instead of the normal View background, sized in
 * onMeasure, and drawn in onDraw under a canvas rotation of rotationAngle. A looping ValueAnimator
 * feeds rotationAngle and invalidates the view. It runs while the window has focus, is cancelled
 * when focus is lost, and restarts whenever a new background is set.
 */
package com.lantavia.android.common.scanner.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator

import com.airbnb.lottie.LottieAnimationView

import androidx.core.content.ContextCompat

import java.util.concurrent.TimeUnit

/**
 * A LottieAnimationView that rotates its background drawable.
 * The background is rotated while the foreground content remains stationary.
 */
class RotatingBackgroundImageView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : LottieAnimationView(mContext, attrs, defStyleAttr) {
    private var rotationAngle = 0f
    private var backgroundDrawable: Drawable? = null
    /**
     * Gives one turn of 0 to 360 degrees every 8 seconds at constant speed, repeating forever, so
     * the angle wraps from 360 back to 0 with no visible jump.
     */
    private val rotationAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
        interpolator = LinearInterpolator()
        duration = TimeUnit.SECONDS.toMillis(8)
        repeatCount = ValueAnimator.INFINITE
    }

    init {
        // Store original background drawable and clear it as we'll handle drawing ourselves
        backgroundDrawable = background
        super.setBackground(null)
    }

    @SuppressLint("Recycle")
    private fun startRotation() {
       // Listeners are cleared first so repeated calls from focus changes and setBackground never
       // stack up update listeners; a null drawable therefore leaves the animator with none.
       rotationAnimator.removeAllUpdateListeners()
        if (backgroundDrawable == null) return

        val view = this

        rotationAnimator.addUpdateListener {
            updateRotation(view, it)
        }
        rotationAnimator.start()
    }

    override fun onDraw(canvas: Canvas) {
        // Draw rotated background if exists
        backgroundDrawable?.let { drawable ->
            val saveCount = canvas.save()

            // Rotate canvas for background drawing
            canvas.rotate(rotationAngle, measuredWidth / 2f, measuredHeight / 2f)

            // Draw the background
            drawable.draw(canvas)

            // Restore canvas
            canvas.restoreToCount(saveCount)
        }

        // Let parent class handle the foreground drawing (image)
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Update background bounds to match view size
        backgroundDrawable?.setBounds(0, 0, measuredWidth, measuredHeight)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (hasWindowFocus) {
            startRotation()
        } else {
            rotationAnimator.removeAllUpdateListeners()
            rotationAnimator.cancel()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasWindowFocus()) startRotation()
    }

    override fun onDetachedFromWindow() {
        rotationAnimator.removeAllUpdateListeners()
        rotationAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun setBackground(background: Drawable?) {
        @Suppress("SENSELESS_COMPARISON")
        if (rotationAnimator == null) {
            // Called from the base constructor: keep it as the plain background for init to take over
            super.setBackground(background)
            return
        }
        backgroundDrawable = background
        startRotation()
    }

    override fun setBackgroundResource(resId: Int) {
        // Resolve the resource and route it through setBackground
        val drawable = ContextCompat.getDrawable(context, resId)
        setBackground(drawable)
    }

    companion object {
        @JvmStatic
        private fun updateRotation(view: RotatingBackgroundImageView, it: ValueAnimator) {
            // The next onDraw pass redraws the background at the new angle; halfway through the
            // 8-second cycle the angle is 180.
            view.rotationAngle = it.animatedValue as Float
            view.invalidate()
        }
    }
}
