/*
 * Shows progress imagery in an ImageView: Lottie compositions for the known progress states, a
 * plain drawable for other non-zero ids, and nothing for id 0. loadImage decides whether the view
 * must reload and requests the composition through LottieCompositionFactory.fromRawRes. Its load callback stores the result
 * in the shared cache under the state name, so later calls can tell the view already shows it.
 * Asking for processing first plays the transition once, then AnimationEndListener sets the
 * processing composition looping.
 */
package ui.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieTask;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.lantavia.android.common.scanner.ui.RotatingBackgroundImageView;
import com.lantavia.antivirus.R;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class LottieImageLoader {

    public static final LottieImageLoader INSTANCE = new LottieImageLoader();
    /**
     * Keyed by stateKey names. loadImage compares against cache.get(key), and every load callback
     * calls cache.put with the key of the composition it received.
     */
    private static final LruCache<String, LottieComposition> cache = new LruCache<>(3);

    private LottieImageLoader() {
    }

    public static final LruCache<String, LottieComposition> getCache() {
        return cache;
    }

    /**
     * Resource ids double as state codes, since the same ProgressState constants are passed to
     * LottieCompositionFactory.fromRawRes as resources. Any other id, 0 included, yields the empty key that loadImage treats
     * as not Lottie.
     */
    private final String stateKey(int state) {
        return state == R.raw.lottie_scan_c_processing ? "c_processing" :
                state == R.raw.lottie_scan_c_scanning ? "c_scanning" :
                        state == R.raw.lottie_scan_scanning ? "scanning" :
                                state == R.raw.lottie_scan_transition ? "transition" :
                                        state == R.raw.lottie_scan_processing ? "processing" : "";
    }

    // Queues the looping processing animation to start once the current one ends
    private final void loadDefaultComposition(LottieAnimationView view) {
        // The task is requested here, but the listener registers its callback only after the
        // current animation ends.
        LottieTask<LottieComposition> compositionTask = LottieCompositionFactory.fromRawRes(view.getContext(), R.raw.lottie_scan_processing, null);
        view.addAnimatorListener(new AnimationEndListener(view, compositionTask));
    }

    public static final void loadImage(ImageView imageView, int resId) {
        Intrinsics.checkNotNullParameter(imageView, "imageView");
        if (imageView instanceof LottieAnimationView) {
            boolean isTransitionToProcessingAnimation = resId == R.raw.lottie_scan_processing;
            LottieImageLoader lottieImageLoader = INSTANCE;
            String key = lottieImageLoader.stateKey(resId);
            LottieAnimationView lottieAnimationView = (LottieAnimationView) imageView;
            LottieComposition composition = lottieAnimationView.getComposition();
            LruCache<String, LottieComposition> compositionCache = cache;
            LottieComposition compositionInCache = compositionCache.get(key);
            // Reload when the view has no composition, or shows one other than the cached
            // composition for this key; for processing, the cached transition also counts.
            // Example: the transition is playing and loadImage(processing) is called again, so the
            // else branch keeps it instead of restarting it.
            if (composition == null || !(Intrinsics.areEqual(composition, compositionInCache) || isTransitionToProcessingAnimation && Intrinsics.areEqual(composition, compositionCache.get(lottieImageLoader.stateKey(R.raw.lottie_scan_transition))))) {
                // Listeners are removed and the animation cancelled before switching content, but not for id 0.
                if (resId != 0) {
                    lottieAnimationView.removeAllAnimatorListeners();
                    lottieAnimationView.cancelAnimation();
                }
                boolean hasLottie = !TextUtils.isEmpty(key);
                if (hasLottie) {
                    // Processing loads and caches the transition instead. Repeat count 0 plays it
                    // once so loadDefaultComposition can chain processing on its end, while -1
                    // loops any other state.
                    LottieCompositionFactory.fromRawRes(imageView.getContext(), isTransitionToProcessingAnimation ? R.raw.lottie_scan_transition : resId, null).addListener((LottieComposition composition2) -> {
                        Intrinsics.checkNotNullParameter(composition2, "composition");
                        LruCache<String, LottieComposition> loadedCache = cache;
                        LottieImageLoader lottieImageLoader2 = INSTANCE;
                        loadedCache.put(lottieImageLoader2.stateKey(isTransitionToProcessingAnimation ? R.raw.lottie_scan_transition : resId), composition2);
                        LottieAnimationView lottieAnimationView2 = (LottieAnimationView) imageView;
                        lottieAnimationView2.setComposition(composition2);
                        if (isTransitionToProcessingAnimation) {
                            lottieAnimationView2.setRepeatCount(0);
                            lottieImageLoader2.loadDefaultComposition(lottieAnimationView2);
                        } else {
                            lottieAnimationView2.setRepeatCount(-1);
                        }
                        lottieAnimationView2.playAnimation();
                    });
                    imageView.setVisibility(0);
                } else if (resId == 0) {
                    lottieAnimationView.setVisibility(4);
                    BDUtils.logDebugInfo("LottieAnimationLoader", "setting image invisible...");
                } else {
                    lottieAnimationView.setImageResource(resId);
                    // clearComposition is not public, so it is called through reflection
                    try {
                        Method method = LottieAnimationView.class.getDeclaredMethod("clearComposition", new Class[0]);
                        method.setAccessible(true);
                        method.invoke(imageView, new Object[0]);

                    } catch (Exception ex) {
                        // Debug builds surface the reflection failure; other builds report it and
                        // still show the plain image.
                        if (BDUtils.DEBUG)
                            throw sneakyThrow(ex);
                        SharedUtils.getCrashReporter().report(ex);
                    }
                    ((LottieAnimationView) imageView).setVisibility(0);
                    BDUtils.logDebugInfo("LottieAnimationLoader", "setting plain image...");
                }
                // The rotating background is set only for Lottie states; plain images and id 0
                // clear it.
                if (imageView instanceof RotatingBackgroundImageView) {
                    if (hasLottie) {
                        ((RotatingBackgroundImageView) imageView).setBackgroundResource(R.drawable.rotating_background);
                    } else {
                        ((RotatingBackgroundImageView) imageView).setBackground(null);
                    }
                }
            } else {
                imageView.setVisibility(0);
                lottieAnimationView.resumeAnimation();
            }
        } else {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Passed to view.addAnimatorListener by loadDefaultComposition. When the current animation ends, it switches the
     * view to the processing composition, looping.
     */
    public static final class AnimationEndListener extends AnimatorListenerAdapter {
        final LottieAnimationView view;
        final LottieTask<LottieComposition> task;

        AnimationEndListener(LottieAnimationView view, LottieTask<LottieComposition> task) {
            this.view = view;
            this.task = task;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Intrinsics.checkNotNullParameter(animation, "animation");
            view.removeAnimatorListener(this);
            view.setRepeatCount(-1);

            task.addListener((LottieComposition secondComposition) -> {
                Intrinsics.checkNotNullParameter(secondComposition, "secondComposition");
                LottieImageLoader lottieImageLoader = INSTANCE;
                // Caching under the processing key lets a later loadImage(processing) find the
                // view already matching and leave it as is.
                LottieImageLoader.getCache().put(LottieImageLoader.keyForState(lottieImageLoader, R.raw.lottie_scan_processing), secondComposition);
                view.setComposition(secondComposition);
                view.playAnimation();
            });
        }
    }

    public static final String keyForState(LottieImageLoader lottieImageLoader, int state) {
        return lottieImageLoader.stateKey(state);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the original exception propagates unchanged; the return type
        // only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
