/*
 * Builds the navigation action from settings to the about screen. The class has a private
 * constructor and is used only through toAboutFragment. Each read of arguments returns a new
 * Bundle holding the version name under the version_name key.
 */
package com.lantavia.antivirus.settings

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantavia.antivirus.R

class SettingsDirections private constructor() {
    private data class ActionSettingsFragmentToAboutFragment(
            public val versionName: String
    ) : NavDirections {
        override public val actionId: Int = R.id.action_settingsFragment_to_aboutFragment

        override public val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("version_name", this.versionName)
                return result
            }
    }

    companion object {
        public fun toAboutFragment(versionName: String): NavDirections =
                ActionSettingsFragmentToAboutFragment(
                        versionName)
    }
}
