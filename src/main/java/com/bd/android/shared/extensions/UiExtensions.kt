/*
 * View helpers for turning any Drawable into a Bitmap and for debounced clicks. onClick wraps the
 * action in a new DebouncedClickListener and replaces the view's previous listener. lastClickTime
 * lives in each listener, so every onClick call starts a fresh debounce window.
 */
package com.bd.android.shared.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View

object UiExtensions {

    fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy, so drawing on it changes the drawable
            // too.
            return this.bitmap
        }
        // Drawables without an intrinsic size report -1, which makes createBitmap throw. setBounds
        // also changes this drawable's bounds for later drawing.
        val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }

    /**
     * Sets a debounced click listener on the View.
     * Prevents multiple rapid clicks by ignoring subsequent clicks within [debounceTime].
     *
     * @param debounceTime debounce duration in milliseconds, default is 300ms
     * @param action callback invoked on valid click
     */
    fun View.onClick(debounceTime: Long = 300L, action: (View) -> Unit) {
        this.setOnClickListener(DebouncedClickListener(debounceTime) { action(it) })
    }

    private class DebouncedClickListener(
        private val debounceInterval: Long,
        private val clickAction: (View) -> Unit
    ) : View.OnClickListener {
        private var lastClickTime: Long = 0L

        override fun onClick(v: View) {
            val currentTime = SystemClock.elapsedRealtime()
            // elapsedRealtime counts from boot, so wall-clock changes don't affect it. The initial
            // 0 lets the first click pass. Ignored clicks don't move the window: with 300 ms,
            // clicks at 1000, 1200 and 1350 run, skip and run.
            if (currentTime - lastClickTime >= debounceInterval) {
                lastClickTime = currentTime
                clickAction(v)
            }
        }
    }
}
