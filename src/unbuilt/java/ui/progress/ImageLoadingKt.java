/*
 * Forwards to LottieImageLoader.loadImage after passing the receiver to t_2.b.
 */
package ui.progress;

import android.widget.ImageView;

import bm.t_2;

public final class ImageLoadingKt {
    public static final void loadImage(ImageView $this$loadImage, int drawableResId) {
        t_2.b($this$loadImage);
        LottieImageLoader.loadImage($this$loadImage, drawableResId);
    }
}
