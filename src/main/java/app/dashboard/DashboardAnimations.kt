package app.dashboard

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import app.support.AppUtils
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.dashboard.BmsUpsell
import com.lantavia.antivirus.dashboard.DashboardCard
import com.lantavia.antivirus.dashboard.ShareUpsellCard
import com.lantavia.antivirus.dashboard.UpgradeOfferCard
import com.lantavia.antivirus.dashboard.VpnUpsellCard
import androidx.lifecycle.ViewModel
import time.Clock

/**
 * Animations and upsell card selection for the dashboard
 */
class DashboardAnimations : ViewModel() {

    /**
     * X scales from 1 to 2.5 on phones or 4.0 on tablets, and Y scales from 1 to 1.5. With the
     * pivot at half the width and 1.1 of the height, a 100 px tall view grows away from a point
     * 110 px below its top.
     */
    private fun createScaleAnimation(isTablet: Boolean, duration: Long): ScaleAnimation {
        // Scale up from the original size; the horizontal target depends on the device
        // 2.5f on phones
        // 4.0f on tablets
        val toScaleValue = if (isTablet) {
            SCALE_FACTOR_TABLET
        } else {
            SCALE_FACTOR_PHONE
        }

        val fromScaleX = SCALE_INITIAL
        val toScaleX = toScaleValue
        val fromScaleY = SCALE_INITIAL
        val toScaleY = SCALE_FINAL
        // Anchor horizontally at the center, vertically just below the view
        val pivotX = ANCHOR_PIVOT
        val pivotY = PIVOT_BELOW

        val animation = ScaleAnimation(
            fromScaleX, toScaleX, fromScaleY, toScaleY,
            Animation.RELATIVE_TO_SELF, pivotX,
            Animation.RELATIVE_TO_SELF, pivotY
        )

        // Without fillAfter the view would snap back to its original size when the animation ends.
        animation.apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            // Ensure the view stays at the END position
            fillAfter = true
        }

        return animation
    }

    /**
     * When animation is off, the duration is 0 and the view jumps straight to the scaled end
     * state, which fillAfter keeps.
     */
    fun createPopAnimation(isTablet: Boolean, shouldAnimate: Boolean): ScaleAnimation {
        val duration = if (shouldAnimate) DURATION_POP else 0L
        return createScaleAnimation(isTablet, duration)
    }

    /**
     * Rotates counterclockwise from 0 to -359 degrees, one turn every 40 s, repeating forever.
     * FADE_VALUE (0f) serves as the start angle.
     */
    fun createRotateAnimation(): RotateAnimation {
        val animation = RotateAnimation(
            FADE_VALUE,
            ROTATE_OVERALL_DEGREES,
            Animation.RELATIVE_TO_SELF,
            ANCHOR_PIVOT,
            Animation.RELATIVE_TO_SELF,
            ANCHOR_PIVOT
        )

        animation.apply {
            this.duration = DURATION_ROTATION
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
        return animation
    }

    /**
     * The reverse of the pop: X returns from 2.5 or 4.0 to 1 and Y from 1.5 to 1, over 150 ms
     * about the same pivot.
     */
    fun createShrinkAnimation(isTablet: Boolean): ScaleAnimation {
        // Device-specific scale factor
        // 2.5f on phones
        // 4.0f on tablets
        val fromScaleValue = if (isTablet) {
            SCALE_FACTOR_TABLET
        } else {
            SCALE_FACTOR_PHONE
        }

        val fromScaleX = fromScaleValue
        val toScaleX = SCALE_INITIAL
        val fromScaleY = SCALE_FINAL
        val toScaleY = SCALE_INITIAL
        // Anchor horizontally at the center, vertically just below the view
        val pivotX = ANCHOR_PIVOT
        val pivotY = PIVOT_BELOW

        val animation = ScaleAnimation(
            fromScaleX, toScaleX, fromScaleY, toScaleY,
            Animation.RELATIVE_TO_SELF, pivotX,
            Animation.RELATIVE_TO_SELF, pivotY
        )

        animation.apply {
            duration = DURATION_SHRINK
            interpolator = LinearInterpolator()
            // Ensure the view stays at the END position
            fillAfter = true
        }

        return animation
    }

    /**
     * Waits 200 ms, then fades in over 100 ms, so the view is fully opaque 300 ms after start.
     */
    fun createFadeInAnimation(): AlphaAnimation {
        val fromAlpha = FADE_VALUE
        val toAlpha = 1f
        val alphaAnimation = AlphaAnimation(fromAlpha, toAlpha).apply {
            startOffset = DURATION_FADE_OFFSET
            duration = DURATION_FADE
            interpolator = LinearInterpolator()
            fillBefore = false
            fillAfter = true
        }
        return alphaAnimation
    }

    /**
     * Only X changes, from 0.3 to full width, over 200 ms about the center. Y stays at 1.
     */
    fun createZoomInAnimation(): ScaleAnimation {
        // Zoom in horizontally, starting at 0.3f and expanding to full size
        val zoomInAnimation = ScaleAnimation(
            ZOOM_SCALE_START, ZOOM_SCALE_END,
            OBJECT_VISIBLE, OBJECT_VISIBLE,
            Animation.RELATIVE_TO_SELF, ANCHOR_PIVOT, // From middle
            Animation.RELATIVE_TO_SELF, ANCHOR_PIVOT
        )

        zoomInAnimation.apply {
            duration = DURATION_ANIMATION
            interpolator = LinearInterpolator()
            fillAfter = true
        }
        return zoomInAnimation
    }

    /**
     * Get the appropriate card to show at a given position.
     * Rotates through the cards based on the advancement counter, which shifts daily.
     *
     * @param position The adapter position.
     * @return UpgradeOfferCard or BmsUpsell, VpnUpsellCard, or ShareUpsellCard
     */
    fun getUpsellFragment(position: Int): DashboardCard {
        // On the first call of a new day, all four counters advance once. Later calls that day
        // reuse the same values, so every position sees one consistent rotation.
        val pref = AppServices.getPreferences()

        // Advance the card types if it's a new day
        if (!AppUtils.isSameDay(pref.lastUpsellCardsRefresh, Clock.currentTimeMillis())) {
            pref.advanceFirstDashboardUpsellType()
            pref.advanceBmsUpsellType()
            pref.advanceVpnUpsellType()
            pref.advanceShareType()
            // Stamped after advancing so that further calls on the same day skip the advance.
            pref.lastUpsellCardsRefresh = Clock.currentTimeMillis()
        }

        // Get the advancement counter
        val startPosition = pref.firstDashboardUpsellType

        // Get the appropriate BMS upsell fragment (upgrade offer or regular upsell)
        val bmsUpsellFragment: DashboardCard = if (pref.getLongValue("UPGRADE_OVERLAY_OPEN_KEY") != 0L
            && !pref.hasEntry("UPGRADE_OPTION_EXPIRED")) {
            // Show upgrade offer if available
            UpgradeOfferCard()
        } else {
            // Show regular BMS upsell otherwise
            BmsUpsell()
        }

        // Rotate through cards
        return when ((startPosition + position) % 3) {
            // With a start of 4, position 0 gives 1 (BMS or upgrade offer), position 1 gives 2
            // (VPN) and position 2 gives 0 (share). A negative sum leaves a negative remainder,
            // which falls to share.
            1 -> bmsUpsellFragment
            2 -> VpnUpsellCard()
            else -> ShareUpsellCard()
        }
    }

    companion object {
        // Animation durations
        private const val DURATION_ROTATION = 40000L
        private const val DURATION_SHRINK = 150L
        private const val DURATION_FADE = 100L
        private const val DURATION_FADE_OFFSET = 200L
        private const val DURATION_ANIMATION = 200L
        private const val DURATION_POP = 200L

        // Scale constants
        private const val ZOOM_SCALE_START = 0.3f
        private const val ZOOM_SCALE_END = 1f
        private const val SCALE_INITIAL = 1f
        private const val SCALE_FINAL = 1.5f

        // Scale factors for different device types
        private const val SCALE_FACTOR_PHONE = 2.5f  // Phones
        private const val SCALE_FACTOR_TABLET = 4.0f // Tablets

        // Rotation constants
        private const val ROTATE_OVERALL_DEGREES = -359f

        // Position and alpha constants
        private const val OBJECT_VISIBLE = 1f
        private const val ANCHOR_PIVOT = 0.5f
        /**
         * Expressed relative to the view's own height, so 1.1 places the pivot 10% below the
         * bottom edge.
         */
        private const val PIVOT_BELOW = 1.1f
        /**
         * Used as both the starting alpha of the fade and the starting angle of the rotation.
         */
        private const val FADE_VALUE = 0f
    }
}
