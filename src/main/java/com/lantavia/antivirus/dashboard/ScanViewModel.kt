/*
 * Turns scan events from a ScanController into LiveData that a dashboard screen binds to: which of
 * the progress, clean, idle, summary or error panels shows, plus titles, icons, counts and the
 * scan button's text, colour and icon. An observer registered forever in init receives each event,
 * filters it and routes it by event type to a show method. Each show method records a numeric scan
 * state and sets exactly one panel visible. The panel setters hide the other panels whenever one
 * is made visible, so only one panel stays on. Every setter writes directly on the main thread and
 * posts from other threads, and onCleared must remove the observer.
 */
package com.lantavia.antivirus.dashboard

import android.os.Looper
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lantavia.antivirus.BDApplication
import com.lantavia.antivirus.R
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.scanner.Scanner
import app.scan.db.MalwareListDb
import app.scanner.ScanController
import app.scanner.ScanEvent
import app.scanner.ScanEventFilter

/**
 * malwareRepository supplies both the event stream and the settings queried by updateScanState;
 * create instances through ViewModelFactory so this argument reaches the constructor.
 */
class ScanViewModel(private val malwareRepository: ScanController) : ViewModel() {
    /**
     * Resolved on first access only; showSummary reads its count to fill threatCount.
     */
    val threatSummary: MalwareListDb by lazy { MalwareListDb.getInstance(BDApplication.instance) }

    /**
     * Changed only through setScanRunning, which ignores writes equal to the current value so
     * observers are not notified again with the same flag.
     */
    private val scanRunning = MutableLiveData<Boolean>()

    private val progressAnimation = MutableLiveData<Int>()
    private val progressVisible = MutableLiveData<Boolean>()
    private val cleanVisible = MutableLiveData<Boolean>()
    private val idleVisible = MutableLiveData<Boolean>()
    private val summaryVisible = MutableLiveData<Boolean>()
    private val errorVisible = MutableLiveData<Boolean>()
    private val buttonVisible = MutableLiveData<Boolean>()

    /**
     * Holds the codes listed above setScanState; while it has no value, getScanState falls back to
     * the state saved in preferences, so the button getters work before the first event.
     */
    private val scanState = MutableLiveData<Int?>()

    /**
     * Initial values give observers something to show before any event arrives; the resource
     * setters below never replace them with null or 0.
     */
    private val titleResource = MutableLiveData<Int?>(R.string.scanning_your_apps_title)
    private val adviceResource = MutableLiveData<Int?>(R.string.zero_state_advice_text)

    private val iconResource = MutableLiveData<Int?>(R.drawable.ic_scan_error_with_code)

    private val threatCount = MutableLiveData<Int?>(0)


    private val scannedCount = MutableLiveData<Int?>(0)
    private val totalCount = MutableLiveData<Int?>(0)
    private val latestScanDetails = MutableLiveData<ScanEvent?>()

    private val statusText = MutableLiveData<String?>()

    /**
     * Stays null for the no-internet error, which shows its own icon instead of a code.
     */
    private val errorCode = MutableLiveData<Int?>(null)
    /**
     * Becomes true on the first running event and is never reset, so non-running events are shown
     * as they arrive only after a scan has run in this instance.
     */
    private var scanStarted = false
    /**
     * Cleared by each event that passes the first-scan check and set back by updateScanState; in
     * state 4 it chooses between the scan and scan-again button texts and between white and
     * cobalt.
     */
    private var canRescan: Boolean = true
    private val scanner = Scanner.getInstance()

    // Reacts to scan events delivered by the repository and updates the UI state
    private val scanListener: ScanEventFilter = object : ScanEventFilter(191) {
        override fun onChanged(scanDetails: ScanEvent?) {
            if (scanDetails == null) {
                return
            }

            // Events the filter rejects leave every LiveData untouched.
            if (!matches(scanDetails)) {
                return
            }

            // Only type 2 counts as running, so every other type, error and cancel included,
            // clears the running flag before dispatch.
            val scanRunning = (scanDetails.eventType == 2)
            setScanRunning(scanRunning)
            if (!scanRunning && !isScanStarted()) {
                // First scan was not started, we don't display any info yet
                updateScanState()
                return
            }
            // Example: a type 4 event after a scan clears canRescan, then showProtected sets state
            // 4, so getButtonText gives the scan-again text and getButtonColor gives cobalt.
            setCanRescan(false)

            // A type not listed here only updates the running flag and clears canRescan.
            when (scanDetails.eventType) {
                1 -> showIdle()
                2 -> showScanning(scanDetails)
                16 -> handleScanError(scanDetails.errorCode)
                4 -> showProtected()
                8 -> showSummary()
                // A cancel recomputes the state from repository settings, which also sets
                // canRescan back to true.
                32 -> updateScanState(true)
            }
        }
    }

    init {
        // Gives the flag a value before any event; observeForever has no lifecycle owner, so only
        // the removeObserver in onCleared stops delivery.
        setScanRunning(false)
        malwareRepository.getScanStateLiveData().observeForever(scanListener)
    }

    // UI Binding updates
    private fun setTotalCount(newValue: Int?) {
        newValue?.let {
            // setValue is only allowed on the main thread; from other threads postValue applies
            // the value later on the main loop, so reading value right after may still return the
            // old one. Null totals are dropped, so the last known total stays shown.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                totalCount.value = newValue
            } else {
                totalCount.postValue(newValue)
            }
        }
    }

    private fun setButtonVisible(isVisible: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            buttonVisible.value = isVisible
        } else {
            buttonVisible.postValue(isVisible)
        }
    }

    private fun setTitleResource(newResource: Int?) {
        if (newResource == null || newResource == 0) {
            return
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            titleResource.value = newResource
        } else {
            titleResource.postValue(newResource)
        }
    }

    private fun setThreatCount(newValue: Int?) {
        newValue?.let {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                threatCount.value = newValue
            } else {
                threatCount.postValue(newValue)
            }
        }
    }

    private fun setScannedCount(newValue: Int?) {
        newValue?.let {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                scannedCount.value = newValue
            } else {
                scannedCount.postValue(newValue)
            }
        }
    }

    private fun setProgressVisible(isVisible: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            progressVisible.value = isVisible
        } else {
            progressVisible.postValue(isVisible)
        }
        // Only a true value cascades, so the mutual calls between the panel setters end after one
        // level instead of recursing.
        if (isVisible) {
            setCleanVisible(false)
            setIdleVisible(false)
            setSummaryVisible(false)
            setErrorVisible(false)
        }
    }

    private fun setErrorVisible(isVisible: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            errorVisible.value = isVisible
        } else {
            errorVisible.postValue(isVisible)
        }
        if (isVisible) {
            setProgressVisible(false)
            setCleanVisible(false)
            setIdleVisible(false)
            setSummaryVisible(false)
        }
    }

    private fun setSummaryVisible(isVisible: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            summaryVisible.value = isVisible
        } else {
            summaryVisible.postValue(isVisible)
        }
        if (isVisible) {
            setProgressVisible(false)
            setCleanVisible(false)
            setIdleVisible(false)
            setErrorVisible(false)
        }
    }

    private fun setLatestScanDetails(newScanDetails: ScanEvent?) {
        if (newScanDetails == null) {
            return
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            latestScanDetails.value = newScanDetails
        } else {
            latestScanDetails.postValue(newScanDetails)
        }
    }

    private fun setAdviceResource(newResource: Int?) {
        if (newResource == null || newResource == 0) {
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            adviceResource.value = newResource
        } else {
            adviceResource.postValue(newResource)
        }
    }

    /**
     * Shared by the idle, not-scanned and canceled views, which differ only in state code and
     * advice text.
     */
    private fun setIdleVisible(isVisible: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            idleVisible.value = isVisible
        } else {
            idleVisible.postValue(isVisible)
        }
        if (isVisible) {
            setProgressVisible(false)
            setCleanVisible(false)
            setSummaryVisible(false)
            setErrorVisible(false)
        }
    }

    private fun setCleanVisible(isVisible: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanVisible.value = isVisible
        } else {
            cleanVisible.postValue(isVisible)
        }
        if (isVisible) {
            setProgressVisible(false)
            setIdleVisible(false)
            setSummaryVisible(false)
            setErrorVisible(false)
        }
    }

    /**
     * Public so the screen can set the flag itself; equal values are ignored.
     */
    fun setScanRunning(newValue: Boolean) {
        if (newValue == scanRunning.value) {
            return
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            scanRunning.value = newValue
        } else {
            scanRunning.postValue(newValue)
        }
    }

    fun setCanRescan(canRescan: Boolean) {
        this.canRescan = canRescan
    }

    private fun setIconResource(newResource: Int?) {
        if (newResource == null || newResource == 0) {
            return
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            iconResource.value = newResource
        } else {
            iconResource.postValue(newResource)
        }
    }

    /**
     * Unlike the other resource setters it accepts null, which clears an earlier code when the
     * no-internet view is shown.
     */
    private fun setErrorCode(newErrorCode: Int?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            errorCode.value = newErrorCode
        } else {
            errorCode.postValue(newErrorCode)
        }
    }

    // Scan states: 1 idle, 2 running, 4 protected, 8 finished, 16 error, 32 canceled, 256 not scanned
    private fun setScanState(newState: Int) {
        AppServices.getPreferences().setLastScanningState(getScanState())

        val currentState = scanState.value
        // Observers and button visibility are updated only when the code actually changes.
        if (currentState == null || newState != currentState) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                scanState.value = newState
            } else {
                scanState.postValue(newState)
            }

            // The button is hidden for states 1, 32 and 2 and shown for every other code.
            if (listOf(1, 32, 2).contains(newState)) {
                setButtonVisible(false)
            } else {
                setButtonVisible(true)
            }
        }
    }

    // Handle various scan state change events

    private fun showNoInternet() {
        // Reached from handleScanError and from startScan when no connection is available.
        setScanState(16)
        setErrorVisible(true)
        setErrorCode(null)
        setIconResource(R.drawable.ic_scan_error_no_internet)
    }

    private fun showScanError(errorCode: Int?) {
        setScanState(16)
        setErrorVisible(true)
        setErrorCode(errorCode)
        setIconResource(R.drawable.ic_scan_error_with_code)
    }

    private fun showScanning(scanDetails: ScanEvent) {
        setScanState(2)
        // Marking the scan as started makes later non-running events show their own panel instead
        // of recomputing the state.
        scanStarted = true
        setProgressVisible(true)
        // resultCode 3 selects the processing animation and the threat-database title; any other
        // value, null included, selects the scanning ones.
        updateProgressAnimation(scanDetails.resultCode)
        // A missing scanned count becomes 0, while a missing total keeps the previous total.
        setScannedCount(scanDetails.scannedCount ?: 0)
        setTotalCount(scanDetails.totalCount)
        setTitleResource(titleResourceFor(scanDetails))
        setLatestScanDetails(scanDetails)
    }

    private fun showSummary() {
        setScanState(8)
        setSummaryVisible(true)
        // The threat count comes from the local malware database, not from the event.
        setThreatCount(threatSummary.count)
    }

    private fun showProtected() {
        setScanState(4)
        setCleanVisible(true)
        // Also refreshes the last-scan status text alongside the clean panel.
        updateStatusText()
    }

    private fun showIdle() {
        setScanState(1)
        setIdleVisible(true)
        setAdviceResource(R.string.zero_state_advice_text)
    }

    private fun showNotScanned() {
        setScanState(256)
        setIdleVisible(true)
        setAdviceResource(R.string.on_install_not_scanned_advice_text)
    }

    private fun showCanceled() {
        setScanState(32)
        setIdleVisible(true)
        setAdviceResource(R.string.scan_canceled_no_scans_text)
    }

    private fun handleScanError(errorCode: Int?) {
        // Codes -101 to -104 go to the no-internet view with no code shown; any other code, null
        // included, shows the generic error icon together with the code.
        val isNoInternet = when (errorCode) {
            -101, -102, -104, -103 -> true
            else -> false
        }

        if (isNoInternet) {
            showNoInternet()
        } else {
            showScanError(errorCode)
        }
    }

    private fun updateProgressAnimation(progressType: Int?) {
        val animation = when (progressType) {
            3 -> {
                R.raw.lottie_scan_processing
            }
            else -> {
                R.raw.lottie_scan_scanning
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            progressAnimation.value = animation
        } else {
            progressAnimation.postValue(animation)
        }
    }

    // Obtains the new scan state and updates UI based on that
    fun updateScanState(scanCanceled: Boolean = false) {
        // Picks the panel from repository settings rather than from an event. With auto scan off
        // it shows the summary. With auto scan and scan on, realtime decides between protected and
        // not-scanned. With scan off, scanCanceled decides between canceled and idle. Example:
        // auto scan on, scan off and scanCanceled true lead to state 32 and the canceled advice.
        val scanEnabled = malwareRepository.isAutoScanEnabled()
        canRescan = true

        if (scanEnabled) {
            if (malwareRepository.isScanEnabled()) {
                if (malwareRepository.isRealtimeEnabled()) {
                    showProtected()
                } else {
                    showNotScanned()
                }
            } else {
                if (scanCanceled) {
                    showCanceled()
                } else {
                    showIdle()
                }
            }
        } else {
            showSummary()
        }
        // Every route above is a non-running state, so the running flag is cleared last.
        setScanRunning(false)
    }

    private fun hasStorageAccess(): Boolean {
        // A missing permission short-circuits, so the storage status is queried only once
        // permission exists.
        if (!scanner.hasStoragePermission()) return false

        return scanner.getScanStorageStatus()
    }

    // UI Binding getters
    fun getThreatCount(): MutableLiveData<Int?> {
        // These getters return the mutable holders themselves, so a caller that writes to them
        // skips the main-thread check and panel exclusivity kept by the setters.
        return threatCount
    }

    fun getTitleResource(): MutableLiveData<Int?> {
        return titleResource
    }

    fun getAdviceResource(): MutableLiveData<Int?> {
        return adviceResource
    }

    fun getScannedCount(): MutableLiveData<Int?> {
        return scannedCount
    }

    fun getIconResource(): MutableLiveData<Int?> {
        return iconResource
    }

    fun getTotalCount(): MutableLiveData<Int?> {
        return totalCount
    }

    fun getProgressAnimation(): MutableLiveData<Int> {
        return progressAnimation
    }

    fun getProgressVisible(): MutableLiveData<Boolean> {
        return progressVisible
    }

    fun getIdleVisible(): MutableLiveData<Boolean> {
        return idleVisible
    }

    fun getSummaryVisible(): MutableLiveData<Boolean> {
        return summaryVisible
    }

    fun getCleanVisible(): MutableLiveData<Boolean> {
        return cleanVisible
    }

    fun getErrorVisible(): MutableLiveData<Boolean> {
        return errorVisible
    }

    fun getButtonVisible(): MutableLiveData<Boolean> {
        return buttonVisible
    }

    fun getStatusText(): MutableLiveData<String?> {
        return statusText
    }

    fun getLatestScanDetails(): MutableLiveData<ScanEvent?> {
        return latestScanDetails
    }

    fun getErrorCode(): MutableLiveData<Int?> {
        return errorCode
    }

    fun getButtonIcon(): Int {
        // States 2, 16 and 256, and any unknown code, give 0, meaning no icon resource.
        return when (getScanState()) {
            1,
            4,
            8,
            32 -> R.drawable.ic_scan_device_button
            else -> 0
        }
    }

    fun getButtonColor(): Int {
        // Only state 4 depends on canRescan: white when rescan is allowed, cobalt right after an
        // event-driven protected view. State 8 is cobalt and every other code white.
        return when (getScanState()) {
            4 -> {
                if (canRescan) {
                    R.color.text_white
                } else {
                    R.color.cobalt
                }
            }
            1 -> R.color.text_white
            8 -> R.color.cobalt
            else -> R.color.text_white
        }
    }

    fun getButtonStorageVisibility(): Int {
        // The two storage getters are opposites outside their hidden states: without storage
        // access this one is VISIBLE and getStorageVisibility is GONE, with access the reverse. In
        // state 2 only this one can be shown.
        return when (getScanState()) {
            1, 32 -> View.GONE
            else -> if (hasStorageAccess()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    fun getStorageVisibility(): Int {
        return when (getScanState()) {
            1, 2, 32 -> View.GONE
            else -> if (hasStorageAccess()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    // UI Binding setters
    fun updateStatusText() {
        // Called by showProtected; being public, it also lets the screen refresh the text on
        // demand.
        val statusValue = malwareRepository.getLastScanText()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            statusText.value = statusValue
        } else {
            statusText.postValue(statusValue)
        }
    }

    fun startScan() {
        // Scheduling only queues the scan; the events that follow move the panels. States 1 and 32
        // are tracked as a first scan and any other as a repeat. With no connection only the
        // no-internet error is shown and nothing is tracked.
        if (malwareRepository.isInternetAvailable()) {
            malwareRepository.scheduleBackgroundScan()

            val feature = "malware_scanner"

            val action = if (listOf(1, 32).contains(getScanState())) {
                "start_first_scan"
            } else {
                "start_scan"
            }
            EventTracker.getInstance().trackFeatureUsed(feature, action, null)
        } else {
            showNoInternet()
        }
    }

    fun stopScan() {
        // This should cancel an existing scan
        malwareRepository.cancelScan()
        // Tracked whether or not a scan was running.
        EventTracker.getInstance().trackFeatureUsed("malware_scanner", "stop_scan", null)
    }

    private fun titleResourceFor(details: ScanEvent): Int {
        // A null resultCode is treated as 0 and falls to the default title.
        val resultCode = details.resultCode ?: 0;
        return when (resultCode) {
            1,
            2 -> R.string.scanning_your_apps_title
            3 -> R.string.checking_threat_database_title
            else -> R.string.scanning_your_apps_title
        }
    }

    fun getScanRunning(): MutableLiveData<Boolean> {
        return scanRunning
    }

    fun getScanRunningLiveData(): LiveData<Boolean> {
        // Same object as getScanRunning, exposed read-only.
        return scanRunning as LiveData<Boolean>
    }

    fun getScanState(): Int =
        scanState.value ?: AppServices.getPreferences().getLastScanningState()

    fun getButtonText(): Int? {
        // Null for running, error, not-scanned and unknown codes.
        return when (getScanState()) {
            1,
            32 -> R.string.scan_device_button_text
            4 -> {
                if (canRescan) R.string.scan_device_button_text else R.string.scan_again_button_text
            }
            8 -> R.string.rescan_button_text
            else -> null
        }
    }

    fun isCanRescan(): Boolean {
        return canRescan
    }

    fun getScanStateLiveData(): LiveData<Int> {
        return scanState as LiveData<Int>
    }

    class ViewModelFactory(private val malwareRepository: ScanController) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always builds a ScanViewModel, so the factory must only be asked
         * for that class; the unchecked cast fails where the result is used otherwise.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ScanViewModel(malwareRepository) as T
        }
    }

    fun isStorageReady(): Boolean {
        return hasStorageAccess()
    }

    fun isScanStarted(): Boolean {
        return scanStarted
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the forever observer added in init; without this the repository's LiveData would
        // keep this ViewModel reachable and keep updating it.
        malwareRepository.getScanStateLiveData().removeObserver(scanListener)
    }
}
