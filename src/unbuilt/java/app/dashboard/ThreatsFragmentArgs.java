/*
 * Navigation arguments for the threats screen, holding one source string whose key must be present
 * in the Bundle, although its value may be null. Instances come from the shared factory through
 * fromBundle and compare by value.
 */
package app.dashboard;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThreatsFragmentArgs implements NavArgs {
    public static final ThreatsFragmentArgsFactory factory = new ThreatsFragmentArgsFactory((DefaultConstructorMarker) null);
    private final String source;

    public static final class ThreatsFragmentArgsFactory {
        private ThreatsFragmentArgsFactory() {
        }

        public ThreatsFragmentArgsFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final ThreatsFragmentArgs create(Bundle bundle) {
            Intrinsics.checkNotNullParameter(bundle, "bundle");
            // Sets this class's loader on the bundle before any value is read from it.
            bundle.setClassLoader(ThreatsFragmentArgs.class.getClassLoader());
            // Only the key's presence is checked, so a key mapped to null still passes and gives a
            // null source.
            if (bundle.containsKey("source")) {
                return new ThreatsFragmentArgs(bundle.getString("source"));
            }
            // A missing key throws IllegalArgumentException; unlike the upsell arguments, there is
            // no default.
            throw new IllegalArgumentException("Required argument \"source\" is missing and does not have an android:defaultValue");
        }
    }

    public static final ThreatsFragmentArgs fromBundle(Bundle bundle) {
        return factory.create(bundle);
    }

    public ThreatsFragmentArgs(String source) {
        this.source = source;
    }

    public final String getSource() {
        return this.source;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ThreatsFragmentArgs)) {
            return false;
        }
        return Intrinsics.areEqual(this.source, ((ThreatsFragmentArgs) obj).source);
    }

    @Override
    public int hashCode() {
        String source = this.source;
        // A null source hashes to 0, matching equals, which treats two nulls as equal.
        return source == null ? 0 : source.hashCode();
    }

    @Override
    public String toString() {
        return "ThreatsFragmentArgs(source=" + this.source + ")";
    }
}
