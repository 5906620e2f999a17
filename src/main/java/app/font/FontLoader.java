/*
 * Loads Android typefaces for Lottie font descriptors and caches them. getTypeface first looks in
 * a cache keyed by family and style. On a miss, loadTypeface resolves the base typeface, either
 * from a family-name cache, the descriptor itself, or an asset file. applyStyle then derives the
 * requested bold or italic variant.
 */
package app.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.airbnb.lottie.FontAssetDelegate;
import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.MutablePair;

import java.util.HashMap;
import java.util.Map;

import com.airbnb.lottie.utils.Logger;

public class FontLoader {
    /**
     * Reset to the descriptor's family and style before each lookup in typefaceByKey.
     */
    private final MutablePair<String> cacheKey;
    private final Map<MutablePair<String>, Typeface> typefaceByKey;
    /**
     * Holds base typefaces loaded from assets, keyed by family only, so every style of one family
     * shares one asset load.
     */
    private final Map<String, Typeface> typefaceByName;
    private final AssetManager assets;
    private String fileExtension;

    public FontLoader(Drawable.Callback callback, FontAssetDelegate drawableOptions) {
        cacheKey = new MutablePair<>();
        typefaceByKey = new HashMap<>();
        typefaceByName = new HashMap<>();
        fileExtension = ".ttf";

        if (!(callback instanceof View)) {
            Logger.warning("LottieDrawable must be inside of a view for images to work.");
            assets = null;
            return;
        }

        // Left null when the callback is not a View; asset loading then has no manager to read
        // from.
        assets = ((View) callback).getContext().getAssets();
    }

    private Typeface loadTypeface(Font fontDescriptor) {
        String fontName = fontDescriptor.getFamily();

        // Cache hits here skip both the descriptor's own typeface and the asset read.
        Typeface cachedTypeface = typefaceByName.get(fontName);
        if (cachedTypeface != null) return cachedTypeface;

        fontDescriptor.getStyle();
        fontDescriptor.getName();

        // A typeface set on the descriptor wins over assets and is not stored in typefaceByName.
        if(fontDescriptor.getTypeface() != null)
            return fontDescriptor.getTypeface();

        // With family "Roboto" and the default extension, the asset path is "fonts/Roboto.ttf".
        String name = "fonts/" + fontName + fileExtension;

        Typeface typeface = Typeface.createFromAsset(assets, name);

        typefaceByName.put(fontName, typeface);

        return typeface;
    }

    private Typeface applyStyle(Typeface typeface, String style) {
        // Substring tests, so "Bold Italic" gives BOLD_ITALIC, and "SemiBold" also counts as bold.
        boolean isItalic = style.contains("Italic");
        boolean isBold = style.contains("Bold");

        int typefaceStyle = Typeface.NORMAL;
        if (isItalic && isBold) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (isItalic) {
            typefaceStyle = Typeface.ITALIC;
        } else if (isBold) {
            typefaceStyle = Typeface.BOLD;
        }

        // Reuses the given typeface when its style already matches, avoiding a derived copy.
        return typeface.getStyle() == typefaceStyle ? typeface : Typeface.create(typeface, typefaceStyle);
    }

    public Typeface getTypeface(Font fontDescriptor) {
        cacheKey.set(fontDescriptor.getFamily(), fontDescriptor.getStyle());

        Typeface typeface = typefaceByKey.get(cacheKey);
        if (typeface != null) return typeface;

        typeface = loadTypeface(fontDescriptor);
        typeface = applyStyle(typeface, fontDescriptor.getStyle());
        typefaceByKey.put(cacheKey, typeface);

        return typeface;
    }

    public void setFileExtension(String fileExtension) {
        // Only affects families not yet in typefaceByName; already loaded ones keep their old
        // file.
        this.fileExtension = fileExtension;
    }

    public void setCallback(FontAssetDelegate callback) {
    }
}
