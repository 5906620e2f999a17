/*
 * Supplies a fragment's argument Bundle to NavArgsLazy on demand, throwing IllegalStateException
 * naming the fragment when no arguments were set, so a missing argument surfaces at first use.
 */
package com.lantavia.antivirus.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;

public final class ArgumentsGetter
implements Function0<Bundle> {
    final Fragment fragment;

    public ArgumentsGetter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Bundle invoke() {
        Bundle bundle = this.fragment.getArguments();
        if (bundle == null) throw new IllegalStateException("Fragment " + this.fragment + " has null arguments");
        return bundle;
    }
}
