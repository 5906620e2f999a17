/*
 * Forwards to LottieImageLoader.loadImage after checking the receiver is not null.
 */
package ui.progress;

import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

public final class ImageLoadingKt {
    public static final void loadImage(ImageView $this$loadImage, int drawableResId) {
        Intrinsics.checkNotNull($this$loadImage);
        LottieImageLoader.loadImage($this$loadImage, drawableResId);
    }
}
