/*
 * Lets the user pick a light, dark or system-default theme in a dialog. onCreateDialog checks the
 * radio button for the stored night mode and sets currentTheme to match. Each later selection goes
 * through onThemeSelected, which reports the change via saveTheme and then applies the mode.
 * Companion.show opens at most one dialog per fragment manager, keyed by the class's simple name.
 */
package com.lantavia.antivirus.settings;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lantavia.antivirus.AppPreferences;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.BDApplication;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.ec.EventTracker;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ThemeChoiceDialog
extends DialogFragment {
    public static final Companion Companion = new Companion(null);
    private static final String TAG;
    private final AppPreferences preferences = AppServices.getPreferences();
    /**
     * Holds the default until onCreateDialog reads the stored mode; it is the old value reported
     * with each change, so every selection must update it.
     */
    private String currentTheme = ThemeChoiceDialog.Companion.getSystemDefaultTheme();

    static {
        String simpleName = ThemeChoiceDialog.class.getSimpleName();
        TAG = simpleName;
    }

    public static final String access$getTAG$cp() {
        return TAG;
    }

    private final void applyNightMode(int nightMode) {
        // The settings screen observes the update checker's night-mode LiveData to relabel its
        // theme row; AppCompatDelegate then applies the mode app-wide.
        AppServices.getUpdateChecker().setNightMode(nightMode);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    private static final void onThemeSelected(ThemeChoiceDialog themeChoiceDialog, RadioGroup radioGroup, int checkedId) {
        // Dark maps to 2 (MODE_NIGHT_YES), light to 1 (MODE_NIGHT_NO) and system default to -1
        // (MODE_NIGHT_FOLLOW_SYSTEM); other ids are ignored.
        if (checkedId != R.id.dark_mode) {
            if (checkedId != R.id.light_mode) {
                if (checkedId != R.id.system_default) {
                    return;
                }
                // The system-default name is resolved at selection time, so it records whether the
                // device was light or dark then.
                themeChoiceDialog.saveTheme(ThemeChoiceDialog.Companion.getSystemDefaultTheme());
                themeChoiceDialog.applyNightMode(-1);
                return;
            }
            themeChoiceDialog.saveTheme("light");
            themeChoiceDialog.applyNightMode(1);
            return;
        }
        themeChoiceDialog.saveTheme("dark");
        themeChoiceDialog.applyNightMode(2);
    }

    private static final void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private final void saveTheme(String theme) {
        // Reselecting the current theme records nothing; otherwise the event carries the new name,
        // then the old one.
        if (Intrinsics.areEqual(theme, this.currentTheme)) return;
        EventTracker.Companion.getInstance().trackSettingChanged("theme", theme, this.currentTheme);
        this.currentTheme = theme;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = new Dialog(this.requireContext());
        dialog.setContentView(R.layout.theme_choice_dialog);
        dialog.setCanceledOnTouchOutside(false);
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group);
        int nightMode = this.preferences.getNightMode();
        // A stored value other than -1, 1 or 2 checks no button and leaves currentTheme at its
        // construction-time default.
        if (nightMode != -1) {
            if (nightMode != 1) {
                if (nightMode == 2) {
                    radioGroup.check(R.id.dark_mode);
                    this.currentTheme = "dark";
                }
            } else {
                radioGroup.check(R.id.light_mode);
                this.currentTheme = "light";
            }
        } else {
            radioGroup.check(R.id.system_default);
            this.currentTheme = ThemeChoiceDialog.Companion.getSystemDefaultTheme();
        }
        // Attached after the initial check, so restoring the stored choice does not count as a
        // user change.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onThemeSelected(this, group, checkedId));
        ((Button) dialog.findViewById(R.id.ok_button)).setOnClickListener(view -> dismissDialog(dialog, view));
        Window window = dialog.getWindow();
        if (window == null) return dialog;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final ThemeChoiceDialog createDialog(Fragment fragment) {
            if (fragment == null) return null;
            return new ThemeChoiceDialog();
        }

        public final String getSystemDefaultTheme() {
            Resources resources = BDApplication.instance.getApplicationContext().getResources();
            Configuration configuration;
            Integer nightMode;
            if (resources != null && (configuration = resources.getConfiguration()) != null) {
                // 0x30 masks the night bits of uiMode; 16 means night mode is off
                nightMode = configuration.uiMode & 0x30;
            } else {
                nightMode = null;
            }
            // A missing configuration counts as dark. For example, uiMode 0x11 masks to 16 and
            // gives system_default_light, while 0x21 masks to 32 and gives system_default_dark.
            if (nightMode == null || nightMode.intValue() != 16) {
                return "system_default_dark";
            }
            return "system_default_light";
        }

        public final String getTag() {
            return access$getTAG$cp();
        }

        public final void show(FragmentManager fragmentManager, Fragment fragment) {
            if (fragmentManager == null) return;
            // A dialog already added under this tag blocks a second one, so repeated taps on the
            // theme row open only one.
            if (fragmentManager.findFragmentByTag(this.getTag()) != null) return;
            ThemeChoiceDialog themeChoiceDialog = this.createDialog(fragment);
            if (themeChoiceDialog == null) return;
            themeChoiceDialog.show(fragmentManager, this.getTag());
        }
    }

}
