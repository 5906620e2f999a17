/*
 * Lookup scheme for pooled bitmaps: size accounting, fetching by dimensions and config, storage,
 * eviction, and string keys for a bitmap or for a size and config.
 */
package pool;

import android.graphics.Bitmap;

interface BitmapPoolStrategy {
    int getSize(Bitmap bitmap);
    Bitmap get(int width, int height, Bitmap.Config config);
    void put(Bitmap bitmap);
    Bitmap removeLast();
    String getBitmapKey(Bitmap bitmap);
    String getKey(int width, int height, Bitmap.Config config);
}
