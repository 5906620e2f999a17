package com.lantavia.antivirus.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavArgsLazy;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.startup.NavigationExtensionsKt;

import com.lantavia.antivirus.R;
import com.squareup.phrase.Phrase;

import databinding.FragmentAboutBinding;

import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import navargs.AboutFragmentArgs;

public final class AboutFragment extends Fragment {
    private FragmentAboutBinding binding;
    /**
     * Holds the navigation arguments; the Bundle is fetched and parsed on the first getValue,
     * which happens in onCreateView.
     */
    private final NavArgsLazy viewModel = new NavArgsLazy<>(Reflection.getOrCreateKotlinClass(AboutFragmentArgs.class), new ArgumentsGetter(this));

    private final AboutFragmentArgs getViewModel() {
        return (AboutFragmentArgs) this.viewModel.getValue();
    }

    private final FragmentAboutBinding getBinding() {
        FragmentAboutBinding current = this.binding;
        Intrinsics.checkNotNull(current);
        return current;
    }

    private static final void navigateBackIfOnAbout(AboutFragment aboutFragment, View view) {
        NavController navController = NavigationExtensionsKt.findFragmentNavControllerOrNull(aboutFragment);
        if (navController != null) {
            NavDestination destination = navController.getCurrentDestination();
            // Going up only while About is the current destination means a second quick tap, after
            // the first has already left, does not pop the screen below.
            if (destination != null && destination.getId() == R.id.aboutFragment) {
                NavController current = NavigationExtensionsKt.findFragmentNavControllerOrNull(aboutFragment);
                if (current != null) {
                    current.navigateUp();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = FragmentAboutBinding.inflate(layoutInflater, viewGroup, false);
        this.getBinding().versionName.setText(this.getViewModel().getVersionName());
        this.getBinding().copyright.setText(Phrase.from(this.getContext(), R.string.copyright)
                .put("current_year", Calendar.getInstance().get(1)).format());
        this.getBinding().backButton.setOnClickListener(view -> navigateBackIfOnAbout(this, view));
        return this.getBinding().getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding keeps the fragment from holding destroyed views while it stays on
        // the back stack.
        this.binding = null;
    }
}
