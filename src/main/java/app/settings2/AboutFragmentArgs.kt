/*
 * Builds AboutFragmentArgs from a Bundle. It requires a non-null "version_name" string and throws
 * IllegalArgumentException when that key is absent or holds null.
 */
package app.settings2

import android.os.Bundle
import androidx.navigation.NavArgs

data class AboutFragmentArgs(
    val versionName: String,
) : NavArgs {
    public companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AboutFragmentArgs {
            // Sets the class loader before reading, so the Bundle can unparcel its values with
            // this app's classes.
            bundle.setClassLoader(AboutFragmentArgs::class.java.classLoader)
            val __versionName : String?
            if (bundle.containsKey("version_name")) {
                __versionName = bundle.getString("version_name")
                if (__versionName == null) {
                    throw IllegalArgumentException("Argument \"version_name\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"version_name\" is missing and does not have an android:defaultValue")
            }
            return AboutFragmentArgs(__versionName)
        }
    }


}
