/*
 * Navigation arguments for the overlay upsell screen: an int type and an optional source string,
 * compared by value. They are read from a Bundle through the shared factory, and missing keys fall
 * back to type 0 and a null source. The no-argument constructor yields the same defaults through
 * the mask constructor.
 */
package app.dashboard;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayUpsellFragmentArgs implements NavArgs {
    /**
     * The single shared factory that fromBundle delegates to.
     */
    public static final OverlayUpsellFragmentArgsFactory factory = new OverlayUpsellFragmentArgsFactory((DefaultConstructorMarker) null);
    private final int overlayUpsellType;
    private final String source;

    public static final class OverlayUpsellFragmentArgsFactory {
        private OverlayUpsellFragmentArgsFactory() {
        }

        public OverlayUpsellFragmentArgsFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final OverlayUpsellFragmentArgs create(Bundle bundle) {
            Intrinsics.checkNotNullParameter(bundle, "bundle");
            // Sets this class's loader on the bundle before any value is read from it.
            bundle.setClassLoader(OverlayUpsellFragmentArgs.class.getClassLoader());
            String str = null;
            // An absent key gives type 0 instead of an error, so this argument is optional; the
            // same holds for source, which stays null.
            int type = bundle.containsKey("overlay_upsell_type") ? bundle.getInt("overlay_upsell_type") : 0;
            if (bundle.containsKey("source")) {
                str = bundle.getString("source");
            }
            return new OverlayUpsellFragmentArgs(type, str);
        }
    }

    public static final OverlayUpsellFragmentArgs fromBundle(Bundle bundle) {
        return factory.create(bundle);
    }

    public OverlayUpsellFragmentArgs() {
        // Mask 3 has bits 1 and 2 set, so both values are replaced: type 0 and source null.
        this(0, (String) null, 3, (DefaultConstructorMarker) null);
    }

    public final int getOverlayUpsellType() {
        return this.overlayUpsellType;
    }

    public final String getSource() {
        return this.source;
    }

    public OverlayUpsellFragmentArgs(int overlayUpsellType, String source) {
        this.overlayUpsellType = overlayUpsellType;
        this.source = source;
    }

    // The mask marks which arguments fall back to their defaults
    public OverlayUpsellFragmentArgs(int overlayUpsellType, String source, int mask, DefaultConstructorMarker marker) {
        // Bit 1 resets the type to 0 and bit 2 resets the source to null; for example, mask 2
        // keeps the given type and drops the source.
        this((mask & 1) != 0 ? 0 : overlayUpsellType, (mask & 2) != 0 ? null : source);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OverlayUpsellFragmentArgs)) {
            return false;
        }
        OverlayUpsellFragmentArgs overlayUpsellFragmentArgs = (OverlayUpsellFragmentArgs) obj;
        if (this.overlayUpsellType != overlayUpsellFragmentArgs.overlayUpsellType) {
            return false;
        }
        // Null-aware comparison, so two null sources are equal.
        if (!Intrinsics.areEqual(this.source, overlayUpsellFragmentArgs.source)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Type times 31 plus the source hash, with null counting as 0; type 2 with a null source
        // hashes to 62.
        int i = this.overlayUpsellType * 31;
        String source = this.source;
        return i + (source == null ? 0 : source.hashCode());
    }

    @Override
    public String toString() {
        return "OverlayUpsellFragmentArgs(overlayUpsellType=" + this.overlayUpsellType + ", source=" + this.source + ")";
    }
}
