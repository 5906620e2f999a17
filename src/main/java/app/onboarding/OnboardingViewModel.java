/*
 * Exposes two observable flags to the onboarding UI. enabled starts false and changes only through
 * setEnabled. status is seeded from the stored onboarding setting and turns true in
 * completeOnboarding once that setting is written.
 */
package app.onboarding;

import androidx.lifecycle.LiveData;

import com.lantavia.antivirus.AppServices;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class OnboardingViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mutableEnabled = new MutableLiveData<>(false);
    private final LiveData<Boolean> enabled = mutableEnabled;

    private final MutableLiveData<Boolean> mutableStatus = new MutableLiveData<>(AppServices.getPreferences().isEulaAccepted());
    private final LiveData<Boolean> status = mutableStatus;

    public final void setEnabled(boolean value) {
        mutableEnabled.setValue(value);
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
        AppServices.getPreferences().setEulaAccepted(true);
        mutableStatus.postValue(true);
    }
}
