package app.sdk

import android.os.Build
import android.os.ext.SdkExtensions

/**
 * Helper for SDK Extensions
 */
object SdkExtensionHelper {

    /** Extension id passed to SdkExtensions.getExtensionVersion */
    private const val V_R_7 = 1000000

    /**
     * Get the SDK extension version (or 0 if too old for extensions).
     * @return version
     */
    fun getSdkExtensionVersion(): Int {
        // Before R there is no SdkExtensions API, so older devices always report version 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ExtensionVersionHolder.getExtensionVersion()
        }
        return 0
    }

    /**
     * Only reached on R and later, so SdkExtensions is touched only where it exists.
     */
    private object ExtensionVersionHolder {
        fun getExtensionVersion(): Int {
            return SdkExtensions.getExtensionVersion(V_R_7)
        }
    }
}
