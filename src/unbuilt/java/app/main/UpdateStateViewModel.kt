package app.main

import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppServices
import com.google.android.play.core.install.model.InstallStatus

/** Class that manages the state of the in-app update. */
class UpdateStateViewModel : ViewModel() {
  /**
   * Taken from AppServices at construction, so every instance observes the same shared update
   * state.
   */
  private val stateLiveData: LiveData<Int> = AppServices.getInstance().getStateLiveData()

  fun getStateLiveData() = stateLiveData

  private val progressLiveData: LiveData<Int> = AppServices.getInstance().getProgressLiveData()

  fun getProgressLiveData() = progressLiveData

  /**
   * The container is shown while downloading or once downloaded, and hidden for every other
   * status.
   */
  fun getContainerVisibility(newState: Int) =
      if (newState == InstallStatus.DOWNLOADING || newState == InstallStatus.DOWNLOADED)
          View.VISIBLE
      else View.GONE

  /**
   * Only DOWNLOADING shows the progress bar, so in DOWNLOADED the container stays but the bar
   * hides and the complete view appears.
   */
  fun getProgressVisibility(newState: Int) =
      if (newState == InstallStatus.DOWNLOADING) View.VISIBLE else View.GONE

  @StringRes
  fun getDownloadStatusText(newState: Int) =
      when (newState) {
        InstallStatus.DOWNLOADED -> {
          R.string.in_app_update_download_complete
        }
        InstallStatus.DOWNLOADING -> {
          R.string.in_app_update_download_in_progress
        }
        else -> 0
      }

  fun getDownloadCompleteVisibility(newState: Int) =
      if (newState == InstallStatus.DOWNLOADED) View.VISIBLE else View.GONE
}
