/*
 * Exposes two observable flags to the onboarding UI. enabled starts false and changes only through
 * setEnabled. status is seeded from the stored onboarding setting and turns true in
 * completeOnboarding once that setting is written.
 */
package app.onboarding;

import androidx.lifecycle.LiveData;

import com.lantavia.antivirus.AppServices;

import n3.k_2;
import n3.s_2;

public final class OnboardingViewModel extends s_2 {
    private final k_2<Boolean> mutableEnabled = new k_2<>(false);
    private final LiveData<Boolean> enabled = mutableEnabled;

    private final k_2<Boolean> mutableStatus = new k_2<>(AppServices.getSettingsManager().isOnboardingEnabled());
    private final LiveData<Boolean> status = mutableStatus;

    public final void setEnabled(boolean value) {
        mutableEnabled.o(value);
    }

    public final LiveData<Boolean> getEnabled() {
        return enabled;
    }

    public final LiveData<Boolean> getStatus() {
        return status;
    }

    /**
     * The setting is written before status changes, so anything observing status and then reading
     * settings sees the two agree.
     */
    public final void completeOnboarding() {
        AppServices.getSettingsManager().setOnboardingEnabled(true);
        mutableStatus.m(true);
    }
}
