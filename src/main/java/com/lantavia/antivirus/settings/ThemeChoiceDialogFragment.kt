/*
 * A dialog that lets the user pick light, dark or system-default theme. onCreateDialog checks the
 * radio button matching the stored night mode and sets currentMode from it before attaching the
 * listener. Each later selection tracks the change from the old label to the new one, then applies
 * the mode to the shared view model and to AppCompatDelegate. The companion maps modes to those
 * labels and shows at most one dialog per fragment manager, keyed by TAG.
 */
package com.lantavia.antivirus.settings

import android.app.Dialog
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lantavia.antivirus.BDApplication
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventTracker

class ThemeChoiceDialogFragment : DialogFragment() {
    private val preferences = AppServices.getPreferences()

    /**
     * Holds the label of the current theme, not the AppCompatDelegate constant. onCreateDialog
     * replaces it with the value read from the stored night mode.
     */
    private var currentMode = getSystemDefaultMode()

    private fun applyNightMode(mode: Int) {
        // The view model update is what the settings screen observes to refresh its theme
        // description.
        AppServices.getModeViewModel().setMode(mode)
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun setMode(mode: String) {
        // Picking the label already in force is not tracked. For example, with current light,
        // choosing dark tracks theme, dark, light; choosing light again tracks nothing.
        if (mode == currentMode) {
            return
        }

        EventTracker.getInstance().trackSettingChanged(
            "theme",
            mode,
            currentMode
        )
        currentMode = mode
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext()).apply {
            setContentView(R.layout.theme_choice_dialog)
            setCanceledOnTouchOutside(false)
        }

        val themeOptions = dialog.findViewById<RadioGroup>(R.id.radio_group)

        // A stored value other than these three checks no button and leaves currentMode at the
        // system label set during construction.
        when (preferences.getNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                themeOptions.check(R.id.light_mode)
                currentMode = "light"
            }

            AppCompatDelegate.MODE_NIGHT_YES -> {
                themeOptions.check(R.id.dark_mode)
                currentMode = "dark"
            }

            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                themeOptions.check(R.id.system_default)
                currentMode = getSystemDefaultMode()
            }
        }

        // Attached after the initial check, so the preselection neither tracks nor reapplies the
        // mode.
        themeOptions.setOnCheckedChangeListener { _, id ->
            when (id) {
                R.id.light_mode -> {
                    setMode("light")
                    applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                R.id.dark_mode -> {
                    setMode("dark")
                    applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
                R.id.system_default -> {
                    // The tracked label depends on the configuration at that moment, so system
                    // default can be tracked as either dark or light.
                    setMode(getSystemDefaultMode())
                    applyNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
                else -> {}
            }
        }

        dialog.findViewById<Button>(R.id.ok_button).setOnClickListener {
            dialog.dismiss()
        }

        // A transparent window background lets the layout's own background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        return dialog
    }

    companion object {
        /**
         * Masks uiMode down to its night bits. A null configuration or an undefined night value
         * falls to else and yields the dark label, the same as night yes.
         */
        fun getSystemDefaultMode() =
            when (BDApplication.instance.applicationContext.resources
                ?.configuration?.uiMode?.and(UI_MODE_NIGHT_MASK)) {
                UI_MODE_NIGHT_YES -> "system_default_dark"
                UI_MODE_NIGHT_NO -> "system_default_light"
                else -> "system_default_dark"
            }

        /**
         * The stored theme under the label the dialog tracks it by.
         */
        fun getThemeValue(): String = when (AppServices.getPreferences().getNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> "light"
            AppCompatDelegate.MODE_NIGHT_YES -> "dark"
            else -> getSystemDefaultMode()
        }

        val TAG = ThemeChoiceDialogFragment::class.java.simpleName

        /**
         * Only checks the target for null; the target is not stored in the new dialog.
         */
        private fun createFor(
            target: Fragment?
        ): ThemeChoiceDialogFragment? = when (target) {
            null -> null
            else -> ThemeChoiceDialogFragment()
        }

        fun show(
            fragmentManager: FragmentManager?,
            target: Fragment
        ) {
            if (fragmentManager == null) {
                return
            }

            // A dialog already registered under TAG blocks a second one, for example from a quick
            // double tap on the theme row.
            if (fragmentManager.findFragmentByTag(TAG) != null) {
                return
            }

            createFor(target)?.show(fragmentManager, TAG)
        }
    }
}
