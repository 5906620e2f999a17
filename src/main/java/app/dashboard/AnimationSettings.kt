package app.dashboard

import android.content.Context
import android.provider.Settings

/**
 * Check if animations are enabled in system settings
 * @param context Context used to read the system settings
 * @return true if animations are enabled, false if disabled
 */
fun areAnimationsEnabled(context: Context): Boolean {
    // Check if animator duration scale is 0 (animations disabled)
    val animatorDuration = Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1.0f
    )

    // If animator duration scale is 0, animations are disabled
    return animatorDuration != 0f
}
