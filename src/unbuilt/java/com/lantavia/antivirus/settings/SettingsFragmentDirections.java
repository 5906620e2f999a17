/*
 * Builds the navigation action from settings to About. The Companion factory wraps the version
 * text in a NavDirections with a fixed action id and an arguments Bundle that carries the text
 * under version_name. NavController.navigate reads both, and the About screen reads the argument
 * back.
 */
package com.lantavia.antivirus.settings;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.lantavia.antivirus.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsFragmentDirections {
    public static final Companion Companion = new Companion(null);

    private static final class ActionSettingsFragmentToAboutFragment
    implements NavDirections {
        /**
         * Always the settings-to-About action id, so equality and hashing need only versionName.
         */
        private final int actionId;
        private final String versionName;

        public ActionSettingsFragmentToAboutFragment(String versionName) {
            this.versionName = versionName;
            this.actionId = R.id.action_settingsFragment_to_aboutFragment;
        }

        @Override
        public Bundle getArguments() {
            // A new Bundle is built on every call, so callers cannot change the stored argument
            // through it.
            Bundle bundle = new Bundle();
            bundle.putString("version_name", this.versionName);
            return bundle;
        }

        @Override
        public int getActionId() {
            return this.actionId;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof ActionSettingsFragmentToAboutFragment)) {
                return false;
            }
            ActionSettingsFragmentToAboutFragment other = (ActionSettingsFragmentToAboutFragment) object;
            // Two actions with the same version text are equal, in line with hashCode, which uses
            // versionName alone.
            if (!Intrinsics.areEqual(this.versionName, other.versionName)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return this.versionName.hashCode();
        }

        @Override
        public String toString() {
            return "ActionSettingsFragmentToAboutFragment(versionName=" + this.versionName + ")";
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final NavDirections actionSettingsFragmentToAboutFragment(String versionName) {
            return new ActionSettingsFragmentToAboutFragment(versionName);
        }
    }

}
