/*
 * Builds the dashboard's view animations and picks which upsell card fills a given dashboard page.
 * The animations are a grow scale and its exact reverse shrink, an endless slow rotation, a
 * delayed fade-in and a horizontal pop. Card selection reads rotation counters from the shared app
 * preferences and advances them at most once per calendar day, so pages and days cycle through the
 * cards in turn.
 */
package app.dashboard;

import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.dashboard.BmsUpsellCard;
import com.lantavia.antivirus.dashboard.ShareUpsellCard;
import com.lantavia.antivirus.dashboard.UpgradeCard;
import com.lantavia.antivirus.dashboard.UpsellCard;
import com.lantavia.antivirus.dashboard.VpnUpsellCard;

import app.base.BaseModel;
import app.features.DateUtils;

import time.Clock;

public final class AnimationFactory extends BaseModel {

    public static final Companion companion = new Companion(null);

    // ========================================================================
    // Companion object
    // ========================================================================

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    // ========================================================================
    // Animation builders
    // ========================================================================

    private final ScaleAnimation buildScaleAnimation(boolean isTablet, long durationMs) {
        // Tablets grow wider: x ends at 4.0 there and at 2.5 otherwise, while y always ends at
        // 1.5.
        float scaleX = isTablet ? 4.0f : 2.5f;
        // Pivot type 1 is Animation.RELATIVE_TO_SELF, so the pivot sits at the horizontal centre
        // and at 1.1 of the height, just below the bottom edge, and the view grows mostly upward.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scaleX, 1.0f, 1.5f, 1, 0.5f, 1, 1.1f);
        scaleAnimation.setDuration(durationMs);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        // fillAfter keeps the enlarged size after the run instead of snapping back.
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    public final ScaleAnimation createScaleAnimation(boolean isTablet, boolean withAnim) {
        // With withAnim false the duration is 0, so the view jumps straight to the enlarged end
        // state, which fillAfter then holds.
        return buildScaleAnimation(isTablet, withAnim ? 200L : 0L);
    }

    public final RotateAnimation createRotateAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, -359.0f, 1, 0.5f, 1, 0.5f);
        // One full turn takes 40 seconds. Repeat mode 1 is RESTART and count -1 is INFINITE, so
        // the view spins until the animation is cancelled.
        rotateAnimation.setDuration(40000L);
        rotateAnimation.setRepeatMode(1);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    public final ScaleAnimation createShrinkAnimation(boolean isTablet) {
        float scaleX = isTablet ? 4.0f : 2.5f;
        // Scale values and pivot mirror buildScaleAnimation exactly, so a grown view returns to
        // its normal size in 150 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(scaleX, 1.0f, 1.5f, 1.0f, 1, 0.5f, 1, 1.1f);
        scaleAnimation.setDuration(150L);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    public final AlphaAnimation createFadeInAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // The 200 ms offset equals the animated duration in createScaleAnimation, so the fade
        // starts when a grow started together with it ends.
        alphaAnimation.setStartOffset(200L);
        alphaAnimation.setDuration(100L);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setFillBefore(false);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    public final ScaleAnimation createPopAnimation() {
        // Only x changes, from 0.3 to 1 around the centre; y stays at 1.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.3f, 1.0f, 1.0f, 1.0f, 1, 0.5f, 1, 0.5f);
        scaleAnimation.setDuration(200L);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(true);
        return scaleAnimation;
    }

    // ========================================================================
    // Dashboard card selection
    // ========================================================================

    public final UpsellCard selectDashboardPage(int index) {
        UpsellCard upsellCard;
        // On the first call of a new day, all four counters advance. The refresh time is stamped
        // afterwards, so later calls on the same day skip this block.
        if (!DateUtils.isSameDay(AppServices.getPreferences().getLastUpsellCardsRefresh(), Clock.now())) {
            AppPreferences preferences = AppServices.getPreferences();
            preferences.advanceFirstDashboardUpsellType();
            preferences.advanceBmsUpsellType();
            preferences.advanceVpnUpsellType();
            preferences.advanceShareType();
            preferences.setLastUpsellCardsRefresh(Clock.now());
        }

        int firstDashboardUpsellType = AppServices.getPreferences().getFirstDashboardUpsellType();
        // Slot 1 shows the BMS card when the overlay key reads 0 or the expired entry exists, and
        // the upgrade card otherwise.
        if (AppServices.getPreferences().getLongValue("UPGRADE_OVERLAY_OPEN_KEY") == 0 || AppServices.getPreferences().hasEntry("UPGRADE_OPTION_EXPIRED")) {
            upsellCard = new BmsUpsellCard();
        } else {
            upsellCard = new UpgradeCard();
        }
        // Trace with first type 2: index 0 gives 2 and a VpnUpsellCard, index 1 gives 0 and a
        // ShareUpsellCard, index 2 gives 1 and the card chosen above. A negative remainder also
        // falls through to ShareUpsellCard.
        int i = (index + firstDashboardUpsellType) % 3;
        return i != 1 ? i != 2 ? new ShareUpsellCard() : new VpnUpsellCard() : upsellCard;
    }
}
