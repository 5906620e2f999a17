/*
 * Shows progress imagery in an ImageView: Lottie compositions for the known progress states, a
 * plain drawable for other non-zero ids, and nothing for id 0. loadImage decides whether the view
 * must reload and requests the composition through h6.q_2.w. Its load callback stores the result
 * in the shared cache under the state name, so later calls can tell the view already shows it.
 * Asking for processing first plays the transition once, then AnimationEndListener sets the
 * processing composition looping.
 */
package ui.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;
import android.widget.ImageView;

import bm.t_2;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.q_2;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.lantavia.android.common.scanner.ui.RotatingBackgroundImageView;

import h6.i_2;

import j1.j_2;

import java.lang.reflect.Method;

import r7.BackgroundRes;
import r7.ProgressState;

public final class LottieImageLoader {

    public static final LottieImageLoader INSTANCE = new LottieImageLoader();
    /**
     * Keyed by stateKey names. loadImage compares against cache.c(key), and every load callback
     * calls cache.d with the key of the composition it received.
     */
    private static final j_2<String, i_2> cache = new j_2<>(3);

    private LottieImageLoader() {
    }

    public static final j_2<String, i_2> getCache() {
        return cache;
    }

    /**
     * Resource ids double as state codes, since the same ProgressState constants are passed to
     * h6.q_2.w as resources. Any other id, 0 included, yields the empty key that loadImage treats
     * as not Lottie.
     */
    private final String stateKey(int state) {
        return state == ProgressState.c_processing ? "c_processing" :
                state == ProgressState.c_scanning ? "c_scanning" :
                        state == ProgressState.scanning ? "scanning" :
                                state == ProgressState.transition ? "transition" :
                                        state == ProgressState.processing ? "processing" : "";
    }

    // Queues the looping processing animation to start once the current one ends
    private final void loadDefaultComposition(LottieAnimationView view) {
        // The task is requested here, but the listener registers its callback only after the
        // current animation ends.
        q_2<i_2> compositionTask = h6.q_2.w(view.getContext(), ProgressState.processing, null);
        view.i(new AnimationEndListener(view, compositionTask));
    }

    public static final void loadImage(ImageView imageView, int resId) {
        t_2.e(imageView, "imageView");
        if (imageView instanceof LottieAnimationView) {
            boolean isTransitionToProcessingAnimation = resId == ProgressState.processing;
            LottieImageLoader lottieImageLoader = INSTANCE;
            String key = lottieImageLoader.stateKey(resId);
            LottieAnimationView lottieAnimationView = (LottieAnimationView) imageView;
            i_2 composition = lottieAnimationView.getComposition();
            j_2<String, i_2> compositionCache = cache;
            i_2 compositionInCache = compositionCache.c(key);
            // Reload when the view has no composition, or shows one other than the cached
            // composition for this key; for processing, the cached transition also counts.
            // Example: the transition is playing and loadImage(processing) is called again, so the
            // else branch keeps it instead of restarting it.
            if (composition == null || !(t_2.a(composition, compositionInCache) || isTransitionToProcessingAnimation && t_2.a(composition, compositionCache.c(lottieImageLoader.stateKey(ProgressState.transition))))) {
                // u() and k() run before switching content, but not for id 0.
                if (resId != 0) {
                    lottieAnimationView.u();
                    lottieAnimationView.k();
                }
                boolean hasLottie = !TextUtils.isEmpty(key);
                if (hasLottie) {
                    // Processing loads and caches the transition instead. Repeat count 0 plays it
                    // once so loadDefaultComposition can chain processing on its end, while -1
                    // loops any other state.
                    h6.q_2.w(imageView.getContext(), isTransitionToProcessingAnimation ? ProgressState.transition : resId, null).d((i_2 composition2) -> {
                        t_2.e(composition2, "composition");
                        j_2<String, i_2> loadedCache = cache;
                        LottieImageLoader lottieImageLoader2 = INSTANCE;
                        loadedCache.d(lottieImageLoader2.stateKey(isTransitionToProcessingAnimation ? ProgressState.transition : resId), composition2);
                        LottieAnimationView lottieAnimationView2 = (LottieAnimationView) imageView;
                        lottieAnimationView2.setComposition(composition2);
                        if (isTransitionToProcessingAnimation) {
                            lottieAnimationView2.setRepeatCount(0);
                            lottieImageLoader2.loadDefaultComposition(lottieAnimationView2);
                        } else {
                            lottieAnimationView2.setRepeatCount(-1);
                        }
                        lottieAnimationView2.t();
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
                        ((RotatingBackgroundImageView) imageView).setBackgroundResource(BackgroundRes.rotating_background);
                    } else {
                        ((RotatingBackgroundImageView) imageView).setBackground(null);
                    }
                }
            } else {
                imageView.setVisibility(0);
                lottieAnimationView.w();
            }
        } else {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Passed to view.i by loadDefaultComposition. When the current animation ends, it switches the
     * view to the processing composition, looping.
     */
    public static final class AnimationEndListener extends AnimatorListenerAdapter {
        final LottieAnimationView view;
        final q_2<i_2> task;

        AnimationEndListener(LottieAnimationView view, q_2<i_2> task) {
            this.view = view;
            this.task = task;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            t_2.e(animation, "animation");
            view.v(this);
            view.setRepeatCount(-1);

            task.d((i_2 secondComposition) -> {
                t_2.e(secondComposition, "secondComposition");
                LottieImageLoader lottieImageLoader = INSTANCE;
                // Caching under the processing key lets a later loadImage(processing) find the
                // view already matching and leave it as is.
                LottieImageLoader.getCache().d(LottieImageLoader.keyForState(lottieImageLoader, ProgressState.processing), secondComposition);
                view.setComposition(secondComposition);
                view.t();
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
