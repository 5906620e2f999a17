/*
 * Drives the settings screen: storage scanning, report sending and app upload switches, theme
 * choice, the about screen and links to web pages. onCreateView reads the current values into the
 * switches and only then attaches this fragment as their listener. From then on, onCheckedChanged
 * writes each change to the scanner or preferences and tracks it. A storage enable can start a
 * permission request. Its result comes back in onActivityResult under ACTIVITY_PERMISSION_REQUEST,
 * and a denial turns the switch off again. onResume refreshes the storage switch, since permission
 * can change while the screen is hidden.
 */
package com.lantavia.antivirus.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import common.LifecycleHelper
import app.main.findNavControllerOrNull
import app.support.AppUtils
import app.features.TextUtilsKt
import app.ui.binding.SettingsBinding
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.activities.WebViewActivity
import com.lantavia.antivirus.ec.EcUtils
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.antivirus.permissions.PermissionManager
import com.lantavia.scanner.Scanner

class SettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    private var _binding: SettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the getter throws outside that window.
     */
    private val binding
        get() = _binding!!

    private val lifecycleHelper = LifecycleHelper()
    private val preferences = AppServices.getPreferences()
    private val scanner = Scanner.getInstance()

    /**
     * Detaches the listener while setting the state, so a change made in code does not reach
     * onCheckedChanged. Otherwise it would start a permission request, write the scanner flags and
     * track an event.
     */
    private fun setStorageSwitch(state: Boolean) {
        binding.enableStorageSwitch.setOnCheckedChangeListener(null)
        binding.enableStorageSwitch.isChecked = state
        binding.enableStorageSwitch.setOnCheckedChangeListener(this)
    }

    private fun openWebPage(type: String) {
        // If createPageIntent gives null for the type, nothing is opened and no error is shown.
        val intent = WebViewActivity.createPageIntent(requireContext(), type) ?: return
        startActivity(intent)
    }

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null state means the fragment is being recreated, for example after rotation, so
        // the open is tracked only on the first creation.
        if (savedInstanceState != null) {
            return
        }
        EventTracker.getInstance().trackFeatureOpened(
            "settings", "view", "dashboard"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SettingsBinding.inflate(inflater, container, false)
        binding.backButton.setOnClickListener {
            findNavControllerOrNull()?.run {
                if (currentDestination?.id == R.id.settingsFragment) {
                    this@SettingsFragment.findNavControllerOrNull()?.navigateUp()
                }
            }
        }

        // Without storage permission, the stored scan flag is forced off before the switch is
        // drawn, so the scanner's stored flag and the switch agree.
        if (!scanner.hasStoragePermission()) {
            scanner.scanStorageStatus = false
        }
        refreshStorageSwitch()

        // Checked states are set before the listener is attached, so the initial values are
        // neither saved back nor tracked.
        binding.sendReportsSwitch.isChecked = preferences.isEulaAcceptedAndVerified()
        binding.sendReportsSwitch.setOnCheckedChangeListener(this)

        binding.uploadAppsSwitch.isChecked = scanner.getUploadStatus()
        binding.uploadAppsSwitch.setOnCheckedChangeListener(this)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed and the
        // binding is null. The text follows changes the theme dialog pushes through the same view
        // model.
        AppServices.getModeViewModel().mode.observe(viewLifecycleOwner) { selectedTheme ->
            binding.themeDescription.text = TextUtilsKt.getThemeName(context, selectedTheme)
        }
        binding.themeLayout.setOnClickListener {
            // The dialog goes on the activity's fragment manager; show skips it if one with the
            // same tag is already present.
            ThemeChoiceDialogFragment.show(requireActivity().supportFragmentManager, this@SettingsFragment)
        }

        // The formatted label is shown here and also passed as the about screen's navigation
        // argument.
        val versionName = getString(R.string.about_version_name, AppUtils.getAppVersionName())
        binding.aboutDescription.text = versionName
        binding.aboutLayout.setOnClickListener {
            findNavControllerOrNull()?.run {
                if (currentDestination?.id == R.id.settingsFragment) {
                    val aboutFragmentDirections: NavDirections =
                            SettingsDirections.toAboutFragment(versionName)
                    this@SettingsFragment.findNavControllerOrNull()?.navigate(aboutFragmentDirections)
                }
            }
        }
        // Each link first tracks its feature name with settings as the source, then opens the page
        // type named after it.
        binding.contactLayout.setOnClickListener {
            AppServices.getEcManager()
                .trackFeatureUsed("contact_us", null, "settings")
            openWebPage("contact-us")
        }

        binding.termsLayout.setOnClickListener {
            AppServices.getEcManager()
                .trackFeatureUsed("terms_of_use", null, "settings")
            openWebPage("eula")
        }

        binding.privacyLayout.setOnClickListener {
            AppServices.getEcManager()
                .trackFeatureUsed("privacy_policy", null, "settings")
            openWebPage("privacy-policy")
        }

        binding.licensesLayout.setOnClickListener {
            AppServices.getEcManager().trackFeatureUsed("third_party_license_terms", null, "settings")
            openWebPage("license")
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this._binding = null
    }

    override fun onResume() {
        super.onResume()
        // Permission may have been granted or revoked in system settings while this screen was in
        // the background.
        refreshStorageSwitch()
    }

    private fun refreshStorageSwitch() {
        // The switch is on only when both permission and the stored flag are true. For example,
        // with permission granted and the flag false it shows off, and with no permission it shows
        // off whatever the flag is.
        var status = scanner.hasStoragePermission()
        if (status) {
            status = scanner.getScanStorageStatus()
        }
        setStorageSwitch(status)
    }

    //endregion
    //region OnCheckedChangeListener
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // A null buttonView or an unknown id falls into the empty else branch.
        when (buttonView?.id) {
            R.id.enable_storage_switch -> {
                if (isChecked) {
                    // When startPermissionRequest returns false, the enable is tracked right away
                    // with the second flag false. Otherwise tracking with true, true waits for
                    // onActivityResult.
                    if (!PermissionManager.startPermissionRequest(
                            this, ACTIVITY_PERMISSION_REQUEST,
                            PermissionManager.storagePermissions,
                            R.string.perm_malware_storage_content,
                            R.string.perm_malware_storage_content_descriptive,
                            R.string.perm_malware_toast
                        )
                    ) {
                        EventTracker.getInstance().trackStorageScan(true, false)
                    }
                } else {
                    EventTracker.getInstance().trackStorageScan(false, false)
                }

                binding.enableStorageSwitch.isChecked = isChecked
                // Both the scan-storage flag and the on-mount flag take the switch value at once,
                // before any permission result arrives.
                scanner.setScanStorageStatus(isChecked)
                scanner.SetOnMountScanStatus(isChecked)
            }
            R.id.send_reports_switch -> {
                preferences.setAnalyticsEnabled(isChecked)
                // The previous value is sent as the negation of the new one, since a switch has
                // only two states.
                EventTracker.getInstance().trackSettingChanged(
                    "send_reports",
                    EcUtils.settingValue(isChecked),
                    EcUtils.settingValue(!isChecked)
                )
            }
            R.id.upload_apps_switch -> {
                scanner.setUploadStatus(isChecked)
                EventTracker.getInstance().trackSettingChanged("upload_apps",
                    EcUtils.settingValue(isChecked),
                    EcUtils.settingValue(!isChecked))
            }
            else -> {
            }
        }
    }

    //endregion
    //region Permission Request
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // On denial, the switch is reset without its listener, so no further permission
            // request or tracking is triggered.
            ACTIVITY_PERMISSION_REQUEST -> if (scanner.hasStoragePermission()) {
                val storageStatus = scanner.getScanStorageStatus()
                if (storageStatus) {
                    EventTracker.getInstance().trackStorageScan(true, true)
                }
            } else {
                setStorageSwitch(false)
            }
        }
    }

    //endregion
    companion object {
        /**
         * Links the request started in onCheckedChanged to its result in onActivityResult.
         */
        private const val ACTIVITY_PERMISSION_REQUEST = 10
    }
}
