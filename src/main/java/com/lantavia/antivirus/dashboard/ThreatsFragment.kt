/*
 * Lists the threats held in the view model's repository and lets the user remove each one.
 * Installed packages are uninstalled; if the package is an active device admin, its admin settings
 * are opened first. File entries on storage are deleted through ApkRemover after a confirmation
 * dialog. Activity results are routed by request code: the two fixed codes continue or track the
 * uninstall flow, and every other code goes to ApkRemover. selectedPackageName carries the package
 * across that round trip. When the view model reports an empty list, the fragment pops itself and
 * may show the complete-protection overlay.
 */
package com.lantavia.antivirus.dashboard

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.ui.Utils as UiUtils
import com.lantavia.antivirus.AppServices
import com.lantavia.antivirus.R
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.scanner.ApkRemover
import com.lantavia.scanner.ApkRemoverCallback
import com.lantavia.scanner.Utils
import app.ui.binding.BdConfirmActionDialogBinding
import app.ui.binding.ThreatInfoDialogBinding
import app.ui.binding.ThreatsBinding
import app.dialog.MessageDialogFragment
import app.scan.db.MalwareEntry
import app.main.findNavControllerOrNull
import app.scanner.AppManager
import app.scanner.ThreatUtils
import app.scanner.ThreatResources
import app.core.PackageUtilsKt
import app.dashboard.ThreatsFragmentArgs
import java.io.File
import org.joda.time.Days
import org.joda.time.LocalDate
import time.Clock
import ui.progress.ProgressFragment

class ThreatsFragment : Fragment(), ThreatListAdapter.ThreatClickListener, MessageDialogFragment.ResultListener {

    /**
     * Sent when opening device admin settings; onActivityResult retries the uninstall on this
     * code. Any code other than this and accessRequestCode is forwarded to apkRemover, so the
     * codes it uses must not equal 13 or 45.
     */
    private val deleteRequestCode = 13
    /**
     * Sent with the uninstall request; onActivityResult tracks the uninstall on this code.
     */
    private val accessRequestCode = 45
    private val storageHelper by lazy { AppManager.getInstance() }
    private val args: ThreatsFragmentArgs by navArgs()
    private var _binding: ThreatsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws on
     * the null _binding.
     */
    private val binding: ThreatsBinding
        get() = _binding!!
    private lateinit var viewModel: MalwareListViewModel
    private lateinit var apkRemover: ApkRemover
    /**
     * Set in onRemoveClicked before settings or the uninstaller are launched, and read again in
     * onActivityResult when the result returns.
     */
    private var selectedPackageName: String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A non-null state means the fragment is being recreated, so the "opened" event is tracked
        // only on first creation.
        if (savedInstanceState != null) {
            return
        }
        args.source?.also {
            EventTracker.getInstance().trackFeatureOpened("threat_list", "view", it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = ThreatsBinding.inflate(inflater, container, false)
        val factory = MalwareListViewModel.Factory(requireContext())
        // Scoped to this fragment, so a recreated view gets the same view model instance and
        // repository.
        viewModel = ViewModelProvider(this, factory).get(MalwareListViewModel::class.java)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.backButton.setOnClickListener {
            findNavControllerOrNull()?.also {
                // Pops only while this fragment is still the current destination, so a repeated
                // tap cannot pop a different screen.
                if (it.currentDestination?.id == R.id.threatsFragment) {
                    findNavControllerOrNull()?.popBackStack()
                }
            }
        }

        val infectedListUnsorted =
            viewModel.repository.unsortedMalwareList
        // The adapter is also registered as the view model's listener, and a new adapter replaces
        // it each time the view is created.
        val adapter = ThreatListAdapter(infectedListUnsorted, this)
        viewModel.listener = adapter
        binding.threatsRecyclerView.adapter = adapter
        // Popping happens before navigating, so the overlay is placed on top of the previous
        // destination rather than on this list. The shown time is stored only when the overlay is
        // actually opened.
        viewModel.emptyState.observe(viewLifecycleOwner,  { emptyState ->
            if (emptyState) {
                findNavControllerOrNull()?.also {
                    if (it.currentDestination?.id == R.id.threatsFragment) {
                        findNavControllerOrNull()?.popBackStack()
                        if (shouldShowCompleteOverlay()) {
                            findNavControllerOrNull()?.navigate(
                                R.id.action_global_completeProtectionOverlayFragment
                            )
                            AppServices.getPreferences().lastCompleteProtectionShown = Clock.now()
                        }
                    }
                }
            }
        })
    }

    override fun onRemoveClicked(packageData: MalwareEntry) {
        // A file path takes precedence: the return skips the package branch even when the entry
        // also has a package name.
        packageData.filePath?.let {
            handleFilePath(it)
            return
        }

        packageData.packageName?.let {
            selectedPackageName = it
            // If the package is no longer installed, nothing happens here and the entry stays in
            // the list.
            if (storageHelper.isPackageInstalled(it)) {
                // An active device admin is not uninstalled directly; admin settings open first,
                // and the result for deleteRequestCode then resumes the uninstall.
                if (PackageUtilsKt.isDeviceAdminActive(requireContext(), it)) {
                    PackageUtilsKt.openDeviceAdminSettings(activity, it, deleteRequestCode)
                } else {
                    PackageUtilsKt.uninstallPackageFromFragment(this, it, accessRequestCode)
                }
            }
        }
    }

    override fun onInfoClicked(packageData: MalwareEntry) {
        val context = context ?: return
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogBinding = ThreatInfoDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.setCanceledOnTouchOutside(true)

        // One resolved name feeds both the dialog title and the type line.
        val threatTypeString = getString(ThreatResources.getThreatNameId(packageData.threatName))
        dialogBinding.title.text = getString(R.string.about_x_apps, threatTypeString)
        dialogBinding.threatName.text = packageData.appName
        dialogBinding.threatType.text = threatTypeString
        dialogBinding.threatDescription.text =
            getString(ThreatResources.getThreatDescriptionId(packageData.threatName))

        dialogBinding.notNowButton.setOnClickListener { dialog.dismiss() }
        dialogBinding.removeButton.setOnClickListener {
            onRemoveClicked(packageData)
            dialog.dismiss()
        }

        // File entries get delete wording and a bitmap icon, falling back to the default app icon.
        // Package entries get uninstall wording instead.
        packageData.filePath?.let {
            dialogBinding.adviceText.text = getString(R.string.threat_info_dialog_delete_the_app)
            dialogBinding.removeButton.text = getString(R.string.threat_info_dialog_delete)
            val appIconBitmap = ThreatResources.getAppIcon(packageData, dialog.context)
            if (appIconBitmap != null) {
                dialogBinding.threatIcon.setImageBitmap(appIconBitmap)
            } else {
                dialogBinding.threatIcon.setImageResource(
                    android.R.drawable.sym_def_app_icon)
            }
        } ?: run {
            dialogBinding.adviceText.text = getString(R.string.on_access_dialog_uninstall_the_app)
            dialogBinding.removeButton.text = getString(R.string.threat_info_dialog_uninstall)
            // When getResourceId returns 0, no icon is set and the remove button is hidden, so
            // that package cannot be removed from this dialog.
            val resourceId = UiUtils.getResourceId(dialog.context, packageData.packageName)
            if (resourceId != 0) {
                UiUtils.setAppIconToImageView(
                    dialog.context,
                    packageData.packageName,
                    resourceId,
                    dialogBinding.threatIcon
                )
                dialogBinding.removeButton.visibility = View.VISIBLE
            } else {
                dialogBinding.removeButton.visibility = View.GONE
            }
        }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate, so it exists before any click or activity result can reach it.
        apkRemover = ApkRemover(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            deleteRequestCode -> {
                // Uninstalls only if the package is still installed and its admin status is now
                // off. If the user left admin active, nothing further happens.
                if (storageHelper.isPackageInstalled(
                        selectedPackageName) && !PackageUtilsKt.isDeviceAdminActive(
                        requireContext(), selectedPackageName)
                ) {
                    PackageUtilsKt.uninstallPackageFromFragment(
                        this, selectedPackageName, accessRequestCode)
                }
            }
            accessRequestCode -> {
                // Success is judged by whether the package is still installed, not by resultCode.
                if (!storageHelper.isPackageInstalled(selectedPackageName)) {
                    EventTracker.getInstance().trackFeatureUsed(
                        "malware_scanner",
                        "malware_list",
                        null,
                        "uninstall_malware_on_demand"
                    )
                }
            }
            else -> {
                // This includes the codes that launchIntentForResult starts on ApkRemover's
                // behalf.
                apkRemover.onRequestAccessResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onResult(requestCode: Int?, resultCode: Int) {
        // Dismisses the progress overlay whatever resultCode the message dialog returned.
        navigateBackToList()
    }

    override fun onResultData(requestCode: Int?, intent: Intent?) {
        // A null intent means there is nothing to launch.
        intent ?: return
        launchIntentForResult(requestCode, intent)
    }

    private fun launchIntentForResult(requestCode: Int?, intent: Intent?) {
        // Nothing is launched without a request code. For code 101, two guidance toasts are shown
        // right after the launch.
        intent?.also { launchIntent ->
            requestCode?.let { code ->
                startActivityForResult(launchIntent, code)
            }
            requestCode?.takeIf {
                101 == it
            }?.also {
                SharedUtils.makeToast(
                    activity,
                    getString(R.string.apk_rem_toast_select_volume_pre_N),
                    true,
                    false
                )
                SharedUtils.makeToast(
                    activity,
                    getString(R.string.apk_rem_toast_confirm_selection_pre_N),
                    true,
                    false
                )
            }
        }
    }

    private fun showStoragePermissionDialog(intent: Intent, requestCode: Int) {
        MessageDialogFragment().apply {
            // The request code and intent are stored in the arguments, and onResultData later
            // receives a request code and intent to launch.
            arguments = Bundle().apply {
                putInt("title", R.string.apk_rem_permission_dialog_title)
                putInt("msg", R.string.apk_rem_permission_dialog_body)
                putInt("positive_button", R.string.threats_fragment_delete_sd_card_ok)
                putInt("negative_button", R.string.threats_fragment_delete_sd_card_cancel)
                putInt("request", requestCode)
                putParcelable("extra_data", intent)
            }
        }.show(childFragmentManager, "request_storage_access")
    }

    private fun handleFilePath(filePath: String) {
        val file = File(filePath)
        // Only statuses 1 and 2 let deletion proceed; any other value is treated as unmounted
        // storage.
        val status = Utils.getMediaAccess()

        // Device is not mounted
        if (!(status == 1 || status == 2)) {
            SharedUtils.makeToast(
                activity,
                getString(R.string.scan_sd_mount_file_unmounted),
                true,
                false
            )
            return
        }

        // File doesn't exist
        if (!file.exists()) {
            // A missing file is dropped from the repository so the stale entry disappears from the
            // list.
            viewModel.repository.removeByPath(filePath)
            SharedUtils.makeToast(
                activity, String.format(
                    getString(R.string.scan_sd_mount_file_not_exist),
                    ThreatUtils.getFileName(filePath)
                ), true, false
            )
            return
        }

        showDeleteSdCardDialog(filePath, file)
    }

    private fun showDeleteSdCardDialog(filePath: String, file: File) {
        val context = context ?: return
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawableResource(R.color.transparent)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogBinding =
            BdConfirmActionDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.setCanceledOnTouchOutside(true)

        dialogBinding.titleText.text = getString(R.string.app_name_long)

        dialogBinding.content.text =
            String.format(
                getString(R.string.threats_fragment_delete_sd_card_message),
                ThreatUtils.getFileName(filePath)
            )

        dialogBinding.btnCancel.also {
            it.text = getString(R.string.threats_fragment_delete_sd_card_cancel)
            it.setOnClickListener { dialog.dismiss() }
        }

        dialogBinding.btnOk.also {
            it.text = getString(R.string.threats_fragment_delete_sd_card_ok)
            it.setOnClickListener {
                // ApkRemover drives the flow through these callbacks: a progress overlay is shown
                // when deletion starts and dismissed when it ends. Storage access requests go
                // through the rationale dialog when asked, otherwise straight to
                // launchIntentForResult.
                apkRemover.deleteApk(file, object : ApkRemoverCallback {
                    override fun deletionStarted() {
                        navigateBackAfterDeletion()
                    }

                    override fun deletionEnded() {
                        navigateBackToList()
                    }

                    override fun onRequestAccess(
                        intent: Intent,
                        requestCode: Int,
                        shouldShowRequestAccessRationale: Boolean,
                    ) {
                        if (shouldShowRequestAccessRationale) {
                            showStoragePermissionDialog(intent, requestCode)
                        } else {
                            launchIntentForResult(requestCode, intent)
                        }
                    }

                    override fun onDeleteSuccess() {
                        // The list entry is removed only on confirmed success; a failed deletion
                        // keeps it and shows an error toast.
                        viewModel.repository.removeByPath(filePath)
                        SharedUtils.makeToast(activity,
                            getString(R.string.apk_rem_success_message, file.name),
                            true,
                            false)
                        EventTracker.getInstance()
                            .trackFeatureUsed("malware_scanner", "delete_malware_on_demand", null)
                    }

                    override fun onDeleteFail() {
                        SharedUtils.makeToast(
                            activity,
                            getString(
                                R.string.scan_sd_mount_file_cannot_delete,
                                file.name
                            ),
                            true,
                            false
                        )
                    }
                })
                // The dialog closes immediately after deleteApk is called; the callbacks do not
                // refer to it.
                dialog.dismiss()
            }
        }

        dialog.show()
        // The dialog width can be get only after the show() method call (there is a layout calculation)
        dialog.window?.setLayout(resources.getDimension(R.dimen.dialogWidth).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun navigateBackToList() {
        val activity = activity
        val fragmentManager = activity?.supportFragmentManager
        // Pending transactions are executed first, so the progress fragment is dismissed against
        // the current back stack. This step is skipped when there is no activity or it is gone.
        if (fragmentManager != null && !PackageUtilsKt.isActivityGone(activity)) {
            fragmentManager.executePendingTransactions()
        }
        ProgressFragment.dismiss(fragmentManager, activity)
    }

    private fun navigateBackAfterDeletion() {
        val activity = activity
        val fragmentManager = activity?.supportFragmentManager
        // Same preparation as navigateBackToList, but shows the progress overlay while deletion
        // runs.
        if (fragmentManager != null && !PackageUtilsKt.isActivityGone(activity)) {
            fragmentManager.executePendingTransactions()
        }
        ProgressFragment.show(fragmentManager, activity)
    }

    private fun shouldShowCompleteOverlay(): Boolean {
        // Zero means the overlay has never been shown, so it is shown. Otherwise whole calendar
        // days are compared and the time of day is ignored. Shown at 23:00 on day 1 and checked at
        // 00:10 on day 4 gives 3, which is true. Checked late on day 3 gives 2, which is false.
        val promptTime = AppServices.getPreferences().lastCompleteProtectionShown
        return if (promptTime == 0L) true else Days.daysBetween(
            LocalDate(promptTime),
            LocalDate(Clock.now())
        ).days >= 3
    }
}
