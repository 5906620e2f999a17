/*
 * Glide helpers for ImageView: a plain load with a placeholder and error image plus optional tint,
 * a circle-cropped load, clearing the image, and tinting it.
 */
package com.bd.android.shared.extensions

import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

fun ImageView.loadImageFromUrl(url: String, @DrawableRes resId: Int, colorRes: Int = -1) {
    this.let {
        val dr = ContextCompat.getDrawable(it.context, resId)
        // A colorRes of -1 means no tint. Otherwise the color filter tints whatever the view
        // shows, the placeholder included. resId serves both as the placeholder and, resolved to a
        // Drawable, as the error image.
        if (colorRes != -1) {
            it.setColorFilter(ContextCompat.getColor(it.context, colorRes))
        } else {
            it.clearColorFilter()
        }
        Glide.with(it).load(url).placeholder(resId).error(dr).into(it)
    }
}

fun ImageView.clear() {
    this.setImageDrawable(null)
}

fun ImageView.loadCircularImageFromUrl(url: String, @DrawableRes resId: Int) {
    this.let {
        // The color filter is not touched here, so a tint left by an earlier loadImageFromUrl
        // stays applied.
        Glide.with(it).load(url).placeholder(resId).apply(RequestOptions.circleCropTransform()).into(it)
    }
}

@Suppress("unused")
fun ImageView.setImageColor(@ColorRes id: Int) =
    setColorFilter(ContextCompat.getColor(context, id))
