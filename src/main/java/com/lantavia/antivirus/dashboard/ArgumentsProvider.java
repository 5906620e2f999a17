/*
 * Supplies a fragment's arguments bundle to NavArgsLazy on demand, and throws
 * IllegalStateException instead of returning null when the fragment has no arguments.
 */
package com.lantavia.antivirus.dashboard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;

public final class ArgumentsProvider implements Function0<Bundle> {

	final Fragment fragment;

	public ArgumentsProvider(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final Bundle invoke() {
		Bundle bundle = fragment.getArguments();

		if (bundle == null) {
			throw new IllegalStateException("Fragment " + fragment + " has null arguments");
		}

		return bundle;
	}
}
