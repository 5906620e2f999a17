/*
 * Shows a circular progress spinner centred on a MaterialButton while it is checked, hiding the
 * label meanwhile. onDraw drives the state: checked and enabled calls startProgress, which
 * disables the button, sizes the spinner, saves and clears the text and starts the animation.
 * Unchecked and disabled calls stopProgress, which restores the text and re-enables the button.
 */
package com.lantavia.helios

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.lantavia.antivirus.R

class ProgressButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    MaterialButton(ctx, attrs, defStyleAttr) {

    private val progressDrawable: CircularProgressDrawable
    private val drawableCallback: Drawable.Callback
    private var savedText: String

    init {
        progressDrawable = CircularProgressDrawable(ctx)
        // The spinner colour starts as the enabled text colour, falling back to white.
        var drawableColor = textColors.getColorForState(intArrayOf(android.R.attr.state_enabled), Color.WHITE)
        // backgroundTint holds the enabled background tint; a tint of 0 is fully transparent, so the
        // stroke color is used instead to keep the spinner visible.
        val backgroundTint = backgroundTintList?.getColorForState(
            intArrayOf(android.R.attr.state_enabled),
            drawableColor
        ) ?: drawableColor
        if (backgroundTint == 0) {
            drawableColor = strokeColor?.getColorForState(
                intArrayOf(android.R.attr.state_enabled),
                drawableColor
            ) ?: drawableColor
            progressDrawable.setColorSchemeColors(drawableColor)
        } else {
            progressDrawable.setColorSchemeColors(drawableColor)
        }

        // Only invalidateDrawable does work: it redraws the button, so onDraw paints the next
        // spinner frame.
        drawableCallback = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) {
                invalidate()
            }

            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
            }

            override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            }
        }

        savedText = ""
    }

    private fun startProgress() {
        isEnabled = false

        // Buttons taller than the threshold get the large style (0), others the default style (1).
        if (height > resources.getDimension(R.dimen.buttonHeightThreshold)) {
            progressDrawable.setStyle(0)
        } else {
            progressDrawable.setStyle(1)
        }

        // The spinner's side length is twice the radius plus the stroke, truncated before
        // doubling; radius 7.5 and stroke 2.0 give 9 and a side of 18.
        val width = (progressDrawable.centerRadius + progressDrawable.strokeWidth).toInt() * 2
        progressDrawable.setBounds(0, 0, width, width)

        // The label is kept here so stopProgress can put it back.
        savedText = text.toString()
        text = ""

        progressDrawable.start()
        progressDrawable.callback = drawableCallback
    }

    private fun stopProgress() {
        isEnabled = true

        progressDrawable.stop()

        text = savedText
        savedText = ""
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = (progressDrawable.centerRadius + progressDrawable.strokeWidth).toInt() * 2
        canvas.save()
        // The canvas moves so the spinner sits centred; a 200-wide button with an 18 spinner
        // shifts it by 91.
        canvas.translate((getWidth() - width) / 2.0f, (getHeight() - width) / 2.0f)
        // Progress starts and stops from onDraw, so a change in isChecked takes effect on the next draw;
        // startProgress disabling the button is what later lets stopProgress run.
        if (isChecked && !progressDrawable.isRunning && isEnabled) {
            startProgress()
        } else if (!isEnabled && !isChecked) {
            stopProgress()
        }
        if (isChecked) {
            progressDrawable.draw(canvas)
        }
        canvas.restore()
    }

    override fun setCheckable(checkable: Boolean) {
        super.setCheckable(checkable)
        // Redraws so onDraw rechecks the progress state.
        invalidate()
    }
}
