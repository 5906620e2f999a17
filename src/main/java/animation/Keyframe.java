/*
 * Describes one animation segment: a start and end value, the frames it spans, and the
 * interpolator or interpolators that shape it. Frame positions are turned lazily into fractions of
 * the composition's duration, so containsProgress can test a global 0..1 progress against the
 * half-open range from start to end. The single-value and createKeyframe keyframes have no
 * composition, so they report progress 0 to 1 and are static. Numeric start and end values are
 * unboxed once and kept in primitive fields for repeated reads.
 */
package animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;

public class Keyframe<T> {
    public final float startFrame;
    @Nullable public Float endFrame;

    @Nullable private final LottieComposition composition;
    public final T startValue;
    public T endValue;
    // A single interpolator for both dimensions
    @Nullable public final Interpolator interpolator;
    // Separate interpolators for the x and y dimensions
    @Nullable public final Interpolator xInterpolator;
    @Nullable public final Interpolator yInterpolator;

    @Nullable public PointF startPathPoint;
    @Nullable public PointF endPathPoint;

    /**
     * Float.MIN_VALUE marks a progress that has not been computed yet. Each value is worked out on
     * first request and reused after that.
     */
    private float startProgress = Float.MIN_VALUE;
    private float endProgress = Float.MIN_VALUE;

    // Sentinel values mark the cached values as not yet computed
    private float cachedStartValue = -3987645.8f;
    private float cachedEndValue = -3987645.8f;
    private int cachedStartValueInt = 784923401;
    private int cachedEndValueInt = 784923401;

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }
        // Example: a composition starting at frame 0 with 100 frames and a startFrame of 25 gives
        // 25 / 100 = 0.25.
        if (startProgress == Float.MIN_VALUE) {
            startProgress = (startFrame - composition.getStartFrame())
                    / composition.getDurationFrames();
        }
        return startProgress;
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        }
        if (endProgress == Float.MIN_VALUE) {
            // A null endFrame means the keyframe runs to the end of the composition, so its end
            // progress is 1.
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float startProgress = getStartProgress();
                float keyframeLength = endFrame - startFrame;
                // The length is divided in double precision before it is added to the start
                // progress. Continuing the example, an endFrame of 50 gives 25 / 100 = 0.25, so
                // the end progress is 0.5.
                double progressLength = (double) keyframeLength / composition.getDurationFrames();
                endProgress = (float) (startProgress + progressLength);
            }
        }
        return endProgress;
    }

    public boolean containsProgress(float progress) {
        // The range is half-open. With a progress range of 0.25 to 0.5, a progress of 0.25 is
        // contained here and 0.5 is not, which avoids overlap with the next keyframe.
        return progress >= getStartProgress() &&
                progress < getEndProgress();
    }

    /**
     * Uses one interpolator for the whole value, and the per-axis interpolators stay null.
     */
    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                    @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        xInterpolator = null;
        yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Uses separate x and y interpolators, and the shared interpolator stays null.
     */
    public Keyframe(LottieComposition composition, @Nullable T startValue, @Nullable T endValue,
                       @Nullable Interpolator xInterpolator, @Nullable Interpolator yInterpolator,
                       float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /*
     * Keyframe holding a single value, without a composition or interpolators,
     * spanning the whole frame range.
     */
    public Keyframe(T startValue) {
        composition = null;
        this.startValue = startValue;
        // The start and end values are the same object, so reading either end gives the same
        // value.
        endValue = startValue;
        interpolator = null;
        xInterpolator = null;
        yInterpolator = null;
        // The frames span MIN_VALUE to MAX_VALUE, but because there is no composition, the
        // progress getters return 0 and 1 instead of using these frames.
        startFrame = Float.MIN_VALUE;
        endFrame = Float.MAX_VALUE;
    }

    /**
     * Returns true only when no interpolator of either kind is set, as with the single-value and
     * createKeyframe keyframes.
     */
    public boolean isStatic() {
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }

    protected Keyframe(@Nullable LottieComposition composition, @Nullable T startValue,
                       @Nullable T endValue, @Nullable Interpolator interpolator,
                       @Nullable Interpolator xInterpolator, @Nullable Interpolator yInterpolator,
                       float startFrame, @Nullable Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Ignores this keyframe's own fields and returns a new static keyframe with no composition,
     * covering progress 0 to 1.
     */
    public Keyframe<T> createKeyframe(T startValue, T endValue) {
        return new Keyframe<>(startValue, endValue);
    }

    private Keyframe(T startValue, T endValue) {
        composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        interpolator = null;
        xInterpolator = null;
        yInterpolator = null;
        startFrame = Float.MIN_VALUE;
        endFrame = Float.MAX_VALUE;
    }

    public float getStartValueFloat() {
        // Requires startValue to be a non-null Float. The cast and unboxing run only while the
        // cache still holds the sentinel.
        if (cachedStartValue == -3987645.8f) {
            cachedStartValue = (Float) startValue;
        }
        return cachedStartValue;
    }

    public float getEndValueFloat() {
        // Follows the same rule for endValue, which must be a non-null Float.
        if (cachedEndValue == -3987645.8f) {
            cachedEndValue = (Float) endValue;
        }
        return cachedEndValue;
    }

    public int getStartValueInt() {
        // Uses the same scheme for Integer values, with a separate sentinel for the int caches.
        if (cachedStartValueInt == 784923401) {
            cachedStartValueInt = (Integer) startValue;
        }
        return cachedStartValueInt;
    }

    public int getEndValueInt() {
        if (cachedEndValueInt == 784923401) {
            cachedEndValueInt = (Integer) endValue;
        }
        return cachedEndValueInt;
    }

    @Override public String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }
}
