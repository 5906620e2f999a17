package com.bd.android.shared.extensions

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat

private const val TAG = "ViewExtensions"

fun @receiver:ColorInt Int.applyToTextViews(views: List<TextView>) {
    views.forEach { it.setTextColor(this) }
}

fun Fragment.getQuantityString(resId: Int, quantity: Int): String =
    resources.getQuantityString(resId, quantity)


fun Fragment.getQuantityStringWithValue(resId: Int, quantity: Int): String =
    resources.getQuantityString(resId, quantity, quantity)

@Suppress("SameParameterValue")
fun ViewGroup.getViewForViewHolder(layoutId: Int): View {
    return LayoutInflater.from(this.context).inflate(
        layoutId,
        this,
        false
    )
}

/**
 * Sets the visibility of a visible view to [View.GONE].
 * Null, invisible and already gone views are left unchanged.
 */
fun View?.gone() {
    if (this != null && visibility == View.VISIBLE) {
        visibility = View.GONE
    }
}

/**
 * Sets the visibility of the view to [View.INVISIBLE].
 */
fun View?.invisible() {
    if (this != null && visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

fun NestedScrollView.isAtTop() = scrollY == getChildAt(0).top

/**
 * Sets the listener on all the views from the list
 */
fun Fragment.setClickListenerOnViews(clickListener: View.OnClickListener, views: List<View>) {
    views.setOnClickListener(clickListener)
}

/**
 * Convenience method to set the compound drawables' tint to the provided color resourceId.
 */
@Suppress("unused")
fun TextView.setDrawablesColor(@ColorRes colorResId: Int) {
    val drawables = this.compoundDrawables
    drawables.forEach { drawable ->
        drawable?.setColorFilter(
            ContextCompat.getColor(this.context, colorResId),
            PorterDuff.Mode.SRC_IN
        )
    }
}

/**
 * Extention function for changing the color of an icon, setting it to a specified color.
 *
 * @param colorResId The resource ID of the desired color for the icon.
 */
fun ImageView.setIconColor(@ColorRes colorResId: Int) {
    if (colorResId != -1) {
        setColorFilter(
            ContextCompat.getColor(
                this.context,
                colorResId
            )
        )
    }
}

/**
 * Sets the given click listener on a List of views
 */
fun List<View>.setOnClickListener(clickListener: View.OnClickListener) {
    for (view in this) {
        view.setOnClickListener(clickListener)
    }
}

/**
 * API Safe method for setting a resource based image in ImageView.
 * <p>
 * Those ids can have -1 value. If value is -1, the image wont be set
 */
fun ImageView.setSafeImageResource(@DrawableRes imageResId: Int) {
    if (imageResId != -1) {
        setImageResource(imageResId)
    }
}

/**
 * API Safe method for setting text color by resource Id in TextView.
 * <p>
 * Those ids can have -1 value. If value is -1, the text color wont be set
 */
fun TextView.setTextColorByResId(@ColorRes colorResId: Int) {
    if (colorResId != -1) {
        this.setTextColor(
            ContextCompat.getColor(this.context, colorResId)
        )
    }
}

/**
 * API Safe method for setting a text resource.
 * <p>
 * Those ids can have -1 value. If value is -1, the text wont be set
 */
fun TextView.setTextSafe(@StringRes stringResId: Int) {
    if (stringResId != -1) {
        this.setText(stringResId)
    }
}

/**
 * Sets the visibility of the view to [View.VISIBLE].
 * This is a more concise way of doing 'view.visibility = View.VISIBLE'.
 */
fun View?.visible() {
    if (this != null && visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

/**
 * Sets the visibility of the view to [View.VISIBLE] if the condition is true,
 * and hides it with [gone] if the condition is false.
 *
 * @param condition The boolean condition to check.
 */
fun View?.visibleIf(condition: Boolean) {
    if (condition) {
        visible()
    } else {
        gone()
    }
}

fun Context.getQuantityStringWithValue(resId: Int, quantity: Int): String =
    resources.getQuantityString(resId, quantity, quantity)
