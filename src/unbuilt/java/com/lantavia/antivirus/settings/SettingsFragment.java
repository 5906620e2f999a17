/*
 * Runs the settings screen: onCreateView binds switches and rows to the scanner, the preferences
 * and the event tracker, observes the night mode to label the theme row, and navigates to About or
 * opens web pages on taps. All three switches share one listener, onCheckedChanged, which
 * dispatches on the view id. Enabling storage scanning may start a permission request with code
 * 10, whose result returns in onActivityResult. onResume and refreshStorageSwitch then bring the
 * switch back in line with the scanner's state.
 */
package com.lantavia.antivirus.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavDirections;

import app.features.TextUtilsKt;
import app.features.VersionUtilsKt;
import app.startup.ConnectLoginSettings;
import app.startup.NavigationExtensionsKt;

import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.activities.WebViewActivity;
import com.lantavia.antivirus.ec.EcUtils;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.antivirus.permissions.PermissionManager;
import com.lantavia.scanner.Scanner;

import databinding.FragmentSettingsBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsFragment
extends Fragment
implements CompoundButton.OnCheckedChangeListener {
    public static final Companion Companion = new Companion(null);
    private FragmentSettingsBinding binding;
    private final ConnectLoginSettings settingsEvents = new ConnectLoginSettings();
    private final AppPreferences preferences = AppServices.getPreferences();
    /**
     * Shared scanner instance holding the storage-scan, on-mount-scan and upload flags that this
     * screen reads and writes.
     */
    private final Scanner scanner = Scanner.getInstance();

    private final FragmentSettingsBinding getBinding() {
        FragmentSettingsBinding current = this.binding;
        // Throws when called before onCreateView or after onDestroyView, while binding is null.
        Intrinsics.checkNotNull(current);
        return current;
    }

    private static final void navigateBackFromSettings(SettingsFragment settingsFragment, View view) {
        NavController navController = NavigationExtensionsKt.findFragmentNavControllerOrNull(settingsFragment);
        if (navController != null) {
            NavDestination destination = navController.getCurrentDestination();
            // Guarding on the current destination means a repeated tap after the first navigateUp
            // does not pop the destination beneath settings.
            if (destination != null && destination.getId() == R.id.settingsFragment) {
                NavController current = NavigationExtensionsKt.findFragmentNavControllerOrNull(settingsFragment);
                if (current != null) {
                    current.navigateUp();
                }
            }
        }
    }

    /**
     * Receives each night-mode value from the LiveData and writes its display name into the theme
     * row; a null value fails checkNotNull before anything is shown.
     */
    private static final Unit showStorageStatus(SettingsFragment settingsFragment, Integer nightMode) {
        TextView textView = settingsFragment.getBinding().themeName;
        Context context = settingsFragment.getContext();
        Intrinsics.checkNotNull(nightMode);
        textView.setText(TextUtilsKt.getThemeName(context, nightMode.intValue()));
        return Unit.INSTANCE;
    }

    private static final void showThemeDialog(SettingsFragment settingsFragment, View view) {
        // The dialog goes on the activity's fragment manager, and ThemeChoiceDialog.Companion.show
        // skips it when one with the same tag is already there.
        ThemeChoiceDialog.Companion.show(settingsFragment.requireActivity().getSupportFragmentManager(), settingsFragment);
    }

    private static final void openAboutFragment(SettingsFragment settingsFragment, String versionName, View view) {
        NavController navController = NavigationExtensionsKt.findFragmentNavControllerOrNull(settingsFragment);
        if (navController != null) {
            NavDestination destination = navController.getCurrentDestination();
            // Navigating only while settings is the current destination keeps a double tap from
            // firing the action twice.
            if (destination != null && destination.getId() == R.id.settingsFragment) {
                // versionName is the text already shown in the row; it travels as the version_name
                // argument that the About screen displays.
                NavDirections directions = SettingsFragmentDirections.Companion.actionSettingsFragmentToAboutFragment(versionName);
                NavController current = NavigationExtensionsKt.findFragmentNavControllerOrNull(settingsFragment);
                if (current != null) {
                    current.navigate(directions);
                }
            }
        }
    }

    /**
     * The four link handlers share one pattern: record a feature-used event tagged settings, then
     * open the named page through WebViewActivity.
     */
    private static final void openContactUs(SettingsFragment settingsFragment, View view) {
        AppServices.getEcManager().trackFeatureUsed("contact_us", null, "settings");
        settingsFragment.openWebPage("contact-us");
    }

    private static final void openTermsOfUse(SettingsFragment settingsFragment, View view) {
        AppServices.getEcManager().trackFeatureUsed("terms_of_use", null, "settings");
        settingsFragment.openWebPage("eula");
    }

    private static final void openPrivacyPolicy(SettingsFragment settingsFragment, View view) {
        AppServices.getEcManager().trackFeatureUsed("privacy_policy", null, "settings");
        settingsFragment.openWebPage("privacy-policy");
    }

    private static final void openLicenseTerms(SettingsFragment settingsFragment, View view) {
        AppServices.getEcManager().trackFeatureUsed("third_party_license_terms", null, "settings");
        settingsFragment.openWebPage("license");
    }

    // Updates the switch without triggering onCheckedChanged
    private final void setStorageSwitchChecked(boolean checked) {
        // Detaching first matters because onCheckedChanged would otherwise start a permission
        // request or record a tracking event for a change the user did not make.
        this.getBinding().enableStorageSwitch.setOnCheckedChangeListener(null);
        this.getBinding().enableStorageSwitch.setChecked(checked);
        this.getBinding().enableStorageSwitch.setOnCheckedChangeListener(this);
    }

    private final void openWebPage(String page) {
        Intent intent = WebViewActivity.buildIntent(this.requireContext(), page);
        // buildIntent may return null, and then the tap does nothing.
        if (intent == null) {
            return;
        }
        this.startActivity(intent);
    }

    private final void refreshStorageSwitch() {
        // Without storage permission the switch shows off whatever the scanner's stored flag says;
        // with permission it mirrors that flag.
        boolean checked = this.scanner.hasStoragePermission() ? this.scanner.getScanStorageStatus() : false;
        this.setStorageSwitchChecked(checked);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the fragment is being recreated, for example after rotation, so
        // the opened event is recorded only on first creation.
        if (bundle != null) return;
        EventTracker.Companion.getInstance().trackFeatureOpened("settings", "view", "dashboard");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = FragmentSettingsBinding.inflate(layoutInflater, viewGroup, false);
        this.getBinding().backButton.setOnClickListener(view -> navigateBackFromSettings(this, view));
        // Clearing the flag when permission is missing keeps the stored storage-scan setting from
        // staying on after permission was revoked.
        if (!this.scanner.hasStoragePermission()) {
            this.scanner.setScanStorageStatus(false);
        }
        this.refreshStorageSwitch();
        // Each switch gets its initial state before its listener is attached, so these setChecked
        // calls do not reach onCheckedChanged. The reports switch starts from
        // isEulaAcceptedAndVerified, while toggling it writes setAnalyticsEnabled.
        this.getBinding().sendReportsSwitch.setChecked(this.preferences.isEulaAcceptedAndVerified());
        this.getBinding().sendReportsSwitch.setOnCheckedChangeListener(this);
        this.getBinding().uploadAppsSwitch.setChecked(this.scanner.getUploadStatus());
        this.getBinding().uploadAppsSwitch.setOnCheckedChangeListener(this);
        LiveData nightModeData = AppServices.getUpdateChecker().getNightMode();
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // callback never calls getBinding after binding is cleared.
        LifecycleOwner owner = this.getViewLifecycleOwner();
        Function1<Integer, Unit> onNightModeChanged = nightMode -> showStorageStatus(this, nightMode);
        nightModeData.observe(owner, new FunctionObserver(onNightModeChanged));
        this.getBinding().themeRow.setOnClickListener(view -> showThemeDialog(this, view));
        // Computed once per view and captured by the About row listener, so the row text and the
        // navigation argument always match.
        String versionName = this.getString(R.string.about_version_name, VersionUtilsKt.getVersion());
        this.getBinding().aboutVersion.setText(versionName);
        this.getBinding().aboutRow.setOnClickListener(view -> openAboutFragment(this, versionName, view));
        this.getBinding().contactUs.setOnClickListener(view -> openContactUs(this, view));
        this.getBinding().termsOfUse.setOnClickListener(view -> openTermsOfUse(this, view));
        this.getBinding().privacyPolicy.setOnClickListener(view -> openPrivacyPolicy(this, view));
        this.getBinding().licenseTerms.setOnClickListener(view -> openLicenseTerms(this, view));
        ConstraintLayout root = this.getBinding().getRoot();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecking on every resume picks up permission granted or revoked in system settings
        // while the screen was away.
        this.refreshStorageSwitch();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.enable_storage_switch) {
            // When requestPermissions returns false, the enable event is recorded here with false
            // as its second flag; otherwise a (true, true) event may follow from onActivityResult.
            if (isChecked) {
                // Request code 10 is handled in onActivityResult
                if (!PermissionManager.requestPermissions(this, 10, PermissionManager.STORAGE_PERMISSIONS,
                        R.string.perm_malware_storage_content,
                        R.string.perm_malware_storage_content_descriptive,
                        R.string.perm_malware_toast)) {
                    EventTracker.Companion.getInstance().trackStorageScan(true, false);
                }
            } else {
                EventTracker.Companion.getInstance().trackStorageScan(false, false);
            }
            this.getBinding().enableStorageSwitch.setChecked(isChecked);
            // The storage-scan and on-mount flags take the new state at once, before any
            // permission result arrives.
            this.scanner.setScanStorageStatus(isChecked);
            this.scanner.SetOnMountScanStatus(isChecked);
        } else if (id == R.id.send_reports_switch) {
            // Both remaining switches store the new value and report it first, with its negation
            // as the previous value.
            this.preferences.setAnalyticsEnabled(isChecked);
            EventTracker.Companion.getInstance()
                    .trackSettingChanged("send_reports", EcUtils.settingValue(isChecked), EcUtils.settingValue(!isChecked));
        } else if (id == R.id.upload_apps_switch) {
            this.scanner.setUploadStatus(isChecked);
            EventTracker.Companion.getInstance()
                    .trackSettingChanged("upload_apps", EcUtils.settingValue(isChecked), EcUtils.settingValue(!isChecked));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for request code 10, the storage permission request started in
        // onCheckedChanged, are handled.
        if (requestCode != 10) {
            return;
        }
        // With permission and scanning still on, the confirmed enable is tracked; without
        // permission the switch is turned off silently through setStorageSwitchChecked.
        if (this.scanner.hasStoragePermission()) {
            if (this.scanner.getScanStorageStatus()) {
                EventTracker.Companion.getInstance().trackStorageScan(true, true);
            }
        } else {
            this.setStorageSwitchChecked(false);
            this.scanner.setScanStorageStatus(false);
            this.scanner.SetOnMountScanStatus(false);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
