/*
 * Treats animations as enabled only when the global animator duration scale is non-zero; an unset
 * value defaults to 1, the platform's normal speed, which reads as enabled.
 */
package app.dashboard;

import android.content.Context;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;

public final class AnimationSettingsKt {
    public static final boolean areAnimationsEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return ((double) Settings.Global.getFloat(context.getContentResolver(), "animator_duration_scale", 1.0f)) != 0.0d;
    }
}
