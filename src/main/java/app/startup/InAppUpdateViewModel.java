/*
 * Maps install status codes to the string and visibility values the update screen shows, and
 * exposes the report manager's visibility data. Status 2 is treated as downloading and 11 as
 * downloaded, the same codes InAppUpdate publishes.
 */
package app.startup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.R;

public final class InAppUpdateViewModel extends ViewModel {

    private final LiveData<Integer> progressVisibility;
    private final LiveData<Integer> messageVisibility;

    public InAppUpdateViewModel() {
        // Both fields come from the report manager, so every instance exposes the same objects.
        progressVisibility = AppServices.getInAppUpdateState().getStateLiveData();
        messageVisibility = AppServices.getInAppUpdateState().getProgressLiveData();
    }

    public final int getStatusString(int installStatus) {
        if (installStatus != 2) {
            if (installStatus == 11) {
                return R.string.in_app_update_download_complete;
            }
            // Any status other than 2 or 11 returns 0 instead of a string resource id.
            return 0;
        }
        return R.string.in_app_update_download_in_progress;
    }

    public final LiveData<Integer> getMessageVisibility() {
        return messageVisibility;
    }

    public final LiveData<Integer> getProgressVisibility() {
        return progressVisibility;
    }

    /**
     * Returns 0 only for status 2, and 8 otherwise.
     */
    public final int progressVisibilityFor(int installStatus) {
        if (installStatus != 2) {
            return 8;
        }
        return 0;
    }

    /**
     * Returns 0 only for status 11, and 8 otherwise.
     */
    public final int completeVisibilityFor(int installStatus) {
        if (installStatus != 11) {
            return 8;
        }
        return 0;
    }

    /**
     * Returns 0 for either 2 or 11, so the active area shows both during the download and after
     * it.
     */
    public final int activeVisibilityFor(int installStatus) {
        if (installStatus != 2 && installStatus != 11) {
            return 8;
        }
        return 0;
    }

}
