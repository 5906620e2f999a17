/*
 * Reads the Play install referrer once and stores its click time, install-begin time and the UTM
 * source, medium and campaign in app preferences. initialize opens an asynchronous connection. Its
 * callback either processes the referrer details or retries up to three times, 500 ms apart, on
 * the main looper. Marking the referrer as received stops later startReferrerTracking calls at
 * their first check. This happens after successful processing or after a SecurityException at
 * start, and each is followed by EcUtils.reportOnceIfNeeded.
 */
package app.main

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.antivirus.BDApplication
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EcUtils

object InstallReferrerTracker {
  private val TAG: String = InstallReferrerTracker::class.java.simpleName
  /**
   * Set only in startReferrerTracking; the callback and retries read it, so they rely on a
   * connection having been started first.
   */
  private lateinit var referrerClient: InstallReferrerClient

  fun initialize(context: Context) {
    try {
      startReferrerTracking(context)
    } catch (e: SecurityException) {
      BDApplication.crashReporter.report(e)
      AppServices.getPreferences().markInstallReferrerReceived()
      EcUtils.reportOnceIfNeeded()
    }
  }

  private fun startReferrerTracking(context: Context) {
    // Returns early when the referrer was already recorded or when the version status is 2.
    if (AppServices.getPreferences().getInstallReferrer() ||
      SharedUtils.getAppVersionStatus(context) == 2) {
      return
    }

    referrerClient = InstallReferrerClient.newBuilder(context).build()
    referrerClient.startConnection(InstallReferrerCallback())
  }

  /**
   * Ends the referrer client connection; called after processing finishes or when no more retries
   * are made.
   */
  private fun connectReferrerClient() =
    referrerClient.endConnection()

  private fun processInstallReferrer(response: ReferrerDetails?) {
    // A null details object leaves the preferences untouched, so the received flag stays unset.
    if (response == null) return
    val referrerUrl: String = response.installReferrer
    val referrerClickTime: Long = response.referrerClickTimestampSeconds
    val appInstallTime: Long = response.installBeginTimestampSeconds
    BDUtils.logDebugInfo(TAG,
        "Install referrer info:" +
            "\nUrl: $referrerUrl" +
            "\nClick time: $referrerClickTime" +
            "\nInstall time: $appInstallTime"
    )

    trackUtmParams(referrerUrl)

    AppServices.getPreferences().setReferrerClickTime(referrerClickTime)
    AppServices.getPreferences().setAppStartInstallTime(appInstallTime)
    // Set only after the values above are stored; once set, later startReferrerTracking calls
    // return early.
    AppServices.getPreferences().markInstallReferrerReceived()
    EcUtils.reportOnceIfNeeded()
    connectReferrerClient()
  }

  private fun trackUtmParams(referrerUrl: String) {
    // Install Referrer service returns a String parameter 'all utm parameters concatenated' i.e.:
    // "utm_source=test&utm_medium=utm_medium_test_value&utm_campaign=utm_campaign_test_value"
    if (!referrerUrl.contains("utm_source")) {
      // No utm tags found
      return
    }

    // For "utm_source=a&utm_medium=b&x=y" this gives three pairs: the first two are stored and x=y
    // matches no key. Keys are matched with contains, checked in source, medium, campaign order.
    val utmSources = referrerUrl.split('&')
    val preferences = AppServices.getPreferences()
    for (utm in utmSources) {
      if (utm.contains("utm_source")) {
        preferences.setUtmSource(extractUtmValue(utm))
      } else if (utm.contains("utm_medium")) {
        preferences.setUtmMedium(extractUtmValue(utm))
      } else if (utm.contains("utm_campaign")) {
        preferences.setUtmCampaign(extractUtmValue(utm))
      }
    }
  }

  internal fun extractUtmValue(utm: String): String? {
    BDUtils.logDebugInfo(TAG, "Got utm field: $utm")
    // indexOf gives -1 when there is no '=', making valueIndex 0 and returning null; "utm_source="
    // yields an empty value, which also returns null.
    val valueIndex = utm.indexOf('=') + 1
    if (valueIndex == 0) return null
    var value = utm.substring(valueIndex)
    if (value.isEmpty()) return null
    // The value must not exceed getting a maximum size of 80 characters
    if (value.length > 80) {
      value = value.substring(0, 80)
    }

    return value
  }

  internal fun getTag() = TAG

  private class InstallReferrerCallback : InstallReferrerStateListener {
    /**
     * Shared by every reconnect, because retryConnection passes this same instance back to
     * startConnection.
     */
    private var retriesLeft: Int = 3

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
      when (responseCode) {
        InstallReferrerResponse.OK -> {
          try {
            val response = referrerClient.installReferrer
            processInstallReferrer(response)
          } catch (e: Exception) {
            // RemoteException and IllegalStateException retry while retries remain, and at 0 they
            // are reported and the connection is ended; any other exception is reported at once.
            when (e) {
              is RemoteException, is IllegalStateException -> {
                if (retriesLeft == 0) {
                  BDApplication.crashReporter.report(e)
                  connectReferrerClient()
                } else {
                  retryConnection()
                }
              }
              else -> {
                connectReferrerClient()
                BDApplication.crashReporter.report(e)
              }
            }
          }
        }
        // Transient service states retry; once retries run out, retryConnection reports and ends
        // the connection.
        InstallReferrerResponse.SERVICE_UNAVAILABLE,
        InstallReferrerResponse.SERVICE_DISCONNECTED -> retryConnection()
        else -> {
          // Any other response code is logged and reported as a RuntimeException, and the
          // connection is ended without retrying.
          val message = "Install referrer bad response code: $responseCode"
          BDUtils.logDebugError(getTag(), message)
          BDApplication.crashReporter.report(RuntimeException(message))
          connectReferrerClient()
        }
      }
    }

    // Method is not in use
    override fun onInstallReferrerServiceDisconnected() {}

    internal fun retryConnection() {
      if (retriesLeft > 0) {
        retriesLeft--
        val callback = this
        // Reconnects after 500 ms with the same callback, so the decremented count carries over;
        // with 3 retries, the fourth failed attempt reaches the else branch.
        Handler(Looper.getMainLooper()).postDelayed({ referrerClient.startConnection(callback) }, 500L)
      } else {
        val message = "Install referrer reached maximum number of retries!"
        BDUtils.logDebugError(getTag(), message)
        BDApplication.crashReporter.report(RuntimeException(message))
        connectReferrerClient()
      }
    }
  }
}
