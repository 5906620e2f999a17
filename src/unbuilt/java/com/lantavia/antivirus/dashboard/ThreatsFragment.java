/*
 * Shows the list of detected threats, opens a detail dialog for one, and removes it either by
 * uninstalling its package or by deleting the file at its stored path. The adapter reports clicks
 * back to this fragment. A package removal goes through another activity, and pendingPath carries
 * the package name until onActivityResult handles the result. A file deletion runs through
 * apkRemover and a DeletionCallback, which updates the repository and shows or hides a progress
 * fragment. The view model's empty-state signal makes the same controller call as the back button
 * and may show an overlay, at most once every three days.
 */
package com.lantavia.antivirus.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavArgsLazy;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.bd.android.shared.SharedUtils;
import com.lantavia.antivirus.AppServices;
import com.lantavia.antivirus.ec.EventTracker;
import com.lantavia.scanner.ApkRemover;
import com.lantavia.scanner.ApkRemoverCallback;
import com.lantavia.scanner.Utils;

import databinding.DialogDeleteSdCardBinding;
import databinding.DialogThreatInfoBinding;
import databinding.ThreatsFragmentBinding;

import dialogs.ConfirmationDialog;

import java.io.File;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Reflection;

import app.scan.db.MalwareEntry;

import app.dashboard.ThreatsFragmentArgs;

import app.startup.NavigationExtensionsKt;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import app.core.PackageUtilsKt;

import ui.progress.ProgressFragment;

import time.Clock;

import utils.PackageResolver;
import utils.ScanStatusUtil;
import utils.ThreatResourceUtil;

public final class ThreatsFragment extends Fragment implements ThreatsAdapter.ThreatClickListener, ConfirmationDialog.Listener {
	/**
	 * Request code for the device-admin settings screen opened from onRemoveClick;
	 * onActivityResult matches it to retry the uninstall. Any result code other than this one and
	 * uninstallRequestCode is handed to apkRemover.
	 */
	private final int storageRequestCode = 13;
	/**
	 * Request code for the uninstall request; its result only records an event, and only when the
	 * package is gone.
	 */
	private final int uninstallRequestCode = 45;
	private ThreatsFragmentBinding binding;
	/**
	 * Resolved on first use through getInstallChecker, so PackageResolver.getInstance is not
	 * called until a package check is needed.
	 */
	private final Lazy installChecker = LazyKt.lazy(ThreatsFragment::createInstallChecker);
	private MalwareListViewModel viewModel;
	/**
	 * Package name of the threat being removed, set in onRemoveClick and read again in
	 * onActivityResult after the other activity returns; only package removals set it.
	 */
	private String pendingPath;
	/**
	 * Builds ThreatsFragmentArgs from this fragment's arguments on first access; ArgumentsProvider
	 * throws IllegalStateException if the fragment has no arguments.
	 */
	private final NavArgsLazy argsViewModel = new NavArgsLazy<>(Reflection.getOrCreateKotlinClass(ThreatsFragmentArgs.class), new ArgumentsProvider(this));
	/**
	 * Assigned only in v0, so the delete dialog and the fallback branch of onActivityResult need
	 * v0 to have run first.
	 */
	private ApkRemover apkRemover;

	private static PackageResolver createInstallChecker() {
		return PackageResolver.getInstance();
	}

	@Override
	public void B0(@Nullable Bundle savedInstanceState) {
		super.B0(savedInstanceState);

		if (savedInstanceState != null) {
			return;
		}

		final String source = getArgsViewModel().getSource();

		if (source == null) {
			return;
		}

		EventTracker.Companion.getInstance().trackFeatureOpened("threat_list", "view", source);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The binding lives from here until onDestroyView clears it; getBinding throws outside
		// that window.
		binding = ThreatsFragmentBinding.inflate(inflater, container, false);
		viewModel = new ViewModelProvider(this, new MalwareListViewModel.Factory(requireContext())).get(MalwareListViewModel.class);
		return getBinding().getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		binding = null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The back button acts only when the current destination is this threats screen; if either
		// controller lookup returns null, the tap does nothing.
		getBinding().backButton.setOnClickListener((v) -> {
			final NavController navController = NavigationExtensionsKt.findNavControllerOrNull(this);
			if (navController != null) {
				final NavDestination destination = navController.getCurrentDestination();
				// only leave when the threats screen is the one on top
				if (destination != null && destination.getId() == com.lantavia.antivirus.R.id.threatsFragment) {
					final NavController currentController = NavigationExtensionsKt.findNavControllerOrNull(this);
					if (currentController != null) {
						currentController.G();
					}
				}
			}
		});

		// The adapter starts from the repository's unsorted list and is also registered with the
		// view model through setListener.
		final ThreatsAdapter adapter = new ThreatsAdapter(viewModel.getRepository().getUnsortedMalwareList(), this);
		viewModel.setListener(adapter);

		getBinding().threatsList.setAdapter(adapter);

		// Only a true value acts, and only while this screen is the current destination: it makes
		// the same controller call as the back button, then shows the protection overlay when
		// isProtectionExpired allows it.
		viewModel.getEmptyState().observe(getViewLifecycleOwner(), new FunctionObserver<Boolean>(dataLoaded -> {
			if (dataLoaded) {
				final NavController navController = NavigationExtensionsKt.findNavControllerOrNull(this);
				if (navController != null) {
					final NavDestination destination = navController.getCurrentDestination();
					if (destination != null && destination.getId() == com.lantavia.antivirus.R.id.threatsFragment) {
						final NavController currentController = NavigationExtensionsKt.findNavControllerOrNull(this);
						if (currentController != null) {
							currentController.G();
						}
						if (isProtectionExpired()) {
							final NavController overlayController = NavigationExtensionsKt.findNavControllerOrNull(this);
							if (overlayController != null) {
								overlayController.navigate(com.lantavia.antivirus.R.id.action_global_completeProtectionOverlayFragment);
							}
							// Storing the time here is what rate-limits the overlay, because
							// isProtectionExpired compares against this value the next time the
							// list is empty.
							AppServices.getSettings().setLastOverlayTimestamp(Clock.currentTimeMillis());
						}
					}
				}
			}
			return Unit.INSTANCE;
		}));
	}

	@Override
	public void onRemoveClick(final MalwareEntry packageData) {
		if (packageData.sFilePath != null) {
			handleSdCardFile(packageData.sFilePath);
		} else if (packageData.packageName != null) {
			pendingPath = packageData.packageName;

			if (getInstallChecker().isPackageInstalled(pendingPath)) {

				// A device-admin app is first sent to its admin settings under storageRequestCode;
				// onActivityResult retries the uninstall when that screen returns and the app is
				// no longer an admin.
				if (!PackageUtilsKt.isDeviceAdmin(requireContext(), pendingPath)) {
					PackageUtilsKt.uninstallPackage(this, pendingPath, uninstallRequestCode);
					// will do this in the callback after result activity completed
				} else {
					PackageUtilsKt.openDeviceAdminSettings(getActivity(), pendingPath, storageRequestCode);
					// will do this in the callback after result activity completed
				}
			}
		}
	}

	@Override
	public void onDialogCanceled(Integer requestCode, int resultCode) {
		closeAndNavigateBack();
	}

	@Override
	public void onInfoClick(final MalwareEntry packageData) {
		Context context = getContext();
		if (context != null) {
			final Dialog dialog = new Dialog(context);
			final Window dialogWindow = dialog.getWindow();
			if (dialogWindow != null) {
				dialogWindow.setBackgroundDrawableResource(com.lantavia.antivirus.R.color.transparent);
			}
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final DialogThreatInfoBinding infoBinding = DialogThreatInfoBinding.inflate(dialog.getLayoutInflater());
			dialog.setContentView(infoBinding.getRoot());
			dialog.setCanceledOnTouchOutside(true);

			final String viruesName = getString(ThreatResourceUtil.getThreatNameRes(packageData.threatName));
			infoBinding.aboutTitle.setText(getString(com.lantavia.antivirus.R.string.about_x_apps, viruesName));
			infoBinding.appNameText.setText(packageData.appName);
			infoBinding.threatNameText.setText(viruesName);
			infoBinding.threatDescriptionText.setText(getString(ThreatResourceUtil.getThreatDescriptionRes(packageData.threatName)));
			infoBinding.closeButton.setOnClickListener(view -> dialog.dismiss());
			// The action button reuses onRemoveClick, so removal from the dialog follows the same
			// path as removal from the list.
			infoBinding.actionButton.setOnClickListener(view -> {
				onRemoveClick(packageData);
				dialog.dismiss();
			});

			// Quarantined entries always show the action button and use a fixed icon chosen by the
			// pending-quarantine setting, without looking up the app's own icon.
			if (packageData.quarantined) {
				if (packageData.sFilePath != null) {
					infoBinding.actionDescriptionText.setText(getString(com.lantavia.antivirus.R.string.threat_info_dialog_delete_the_app));
					infoBinding.actionButton.setText(getString(com.lantavia.antivirus.R.string.threat_info_dialog_delete));
				} else {
					infoBinding.actionDescriptionText.setText(getString(com.lantavia.antivirus.R.string.on_access_dialog_uninstall_the_app));
					infoBinding.actionButton.setText(getString(com.lantavia.antivirus.R.string.threat_info_dialog_uninstall));
				}
				infoBinding.appIcon.setImageResource(AppServices.getSettings().isQuarantinePending() ? com.lantavia.antivirus.R.drawable.ic_quarantined_threat_pending : com.lantavia.antivirus.R.drawable.ic_quarantined_threat);
				infoBinding.actionButton.setVisibility(View.VISIBLE);
			} else {
				if (packageData.sFilePath != null) {
					infoBinding.actionDescriptionText.setText(getString(com.lantavia.antivirus.R.string.threat_info_dialog_delete_the_app));
					infoBinding.actionButton.setText(getString(com.lantavia.antivirus.R.string.threat_info_dialog_delete));

					// getIcon may return null, in which case the platform's default app icon is
					// used.
					final Bitmap bitmap = ThreatResourceUtil.getIcon(packageData, dialog.getContext());

					if (bitmap != null) {
						infoBinding.appIcon.setImageBitmap(bitmap);
					} else {
						infoBinding.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
					}
				} else {
					infoBinding.actionDescriptionText.setText(getString(com.lantavia.antivirus.R.string.on_access_dialog_uninstall_the_app));
					infoBinding.actionButton.setText(getString(com.lantavia.antivirus.R.string.threat_info_dialog_uninstall));

					// For a package that is not installed, the action button is hidden, because
					// onRemoveClick would ignore that entry anyway.
					if (getInstallChecker().isPackageInstalled(packageData.packageName)) {
						int res = com.bd.android.shared.ui.Utils.getResourceId(dialog.getContext(), packageData.packageName);

						// A resource id of 0 means no icon was found, so the default icon is
						// shown; any other id is passed on to setAppIconToImageView.
						if (res == 0) {
							infoBinding.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
						} else {
							com.bd.android.shared.ui.Utils.setAppIconToImageView(dialog.getContext(), packageData.packageName, res,  infoBinding.appIcon);
						}

						infoBinding.actionButton.setVisibility(View.VISIBLE);
					} else {
						infoBinding.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
						infoBinding.actionButton.setVisibility(View.GONE);
					}
				}
			}

			dialog.show();
		}
	}

	@Override
	public void v0(Bundle savedInstanceState) {
		super.v0(savedInstanceState);
		apkRemover = new ApkRemover(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == storageRequestCode) {
			if (getInstallChecker().isPackageInstalled(pendingPath)) {
				if (!PackageUtilsKt.isDeviceAdmin(requireContext(), pendingPath)) {
					PackageUtilsKt.uninstallPackage(this, pendingPath, this.uninstallRequestCode);
					//will do this in the callback after result activity completed
				}
			}
		} else if (requestCode == uninstallRequestCode) {
			if (!getInstallChecker().isPackageInstalled(pendingPath)) {
				EventTracker.Companion.getInstance().trackFeatureUsed("malware_scanner", "malware_list", null, "uninstall_malware_on_demand");
			}
		} else {
			apkRemover.onRequestAccessResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDialogConfirmed(final Integer requestCode, final Intent intent) {
		if (intent == null) {
			return;
		}
		startRequestedActivity(requestCode, intent);
	}

	/**
	 * Launches only when both the intent and the request code are non-null. For example,
	 * requestCode 101 starts the activity and then shows two toasts, while a null requestCode
	 * starts nothing and shows no toast.
	 */
	private void startRequestedActivity(final Integer requestCode, final Intent intent) {
		if (intent != null) {
			if (requestCode != null) {
				startActivityForResult(intent, requestCode);
			}
			if (requestCode != null && 101 == requestCode) {
				SharedUtils.makeToast(getActivity(), getString(com.lantavia.antivirus.R.string.apk_rem_toast_select_volume_pre_N), true, false);
				SharedUtils.makeToast(getActivity(), getString(com.lantavia.antivirus.R.string.apk_rem_toast_confirm_selection_pre_N), true, false);
			}
		}
	}

	@NonNull
	private ThreatsFragmentArgs getArgsViewModel() {
		return (ThreatsFragmentArgs) argsViewModel.getValue();
	}

	private PackageResolver getInstallChecker() {
		return (PackageResolver) installChecker.getValue();
	}

	@NonNull
	private ThreatsFragmentBinding getBinding() {
		// Throws NullPointerException when called before onCreateView or after onDestroyView.
		return Objects.requireNonNull(binding);
	}

	/**
	 * Returns true when no overlay time is stored (0), or when at least three calendar days have
	 * passed since the stored time. Days are counted on LocalDate values, not elapsed hours:
	 * stored on day 1 at 23:59 and checked on day 4 at 00:01 gives 3, so true; checked on day 3 it
	 * gives 2, so false.
	 */
	private boolean isProtectionExpired() {
		final long installTimestamp = AppServices.getSettings().getLastOverlayTimestamp();

		if (installTimestamp == 0) {
			return true;
		}

		final LocalDate installDate = new LocalDate(installTimestamp);
		final LocalDate currentDate = new LocalDate(Clock.currentTimeMillis());

		return Days.daysBetween(installDate, currentDate).getDays() >= 3;
	}

	/**
	 * Only media-access states 1 and 2 let deletion proceed; any other state shows the unmounted
	 * toast and leaves the entry in place. If the file is already gone, the entry is dropped from
	 * the repository without a dialog, and a toast names the file.
	 */
	private void handleSdCardFile(final String sFilePath) {
		final File file = new File(sFilePath);
		int state = Utils.getMediaAccess();

		if (state == 1 || state == 2) {
			if (file.exists()) {
				showDeleteSdCardDialog(sFilePath, file);
			} else {
				viewModel.getRepository().removeMalware(sFilePath);
				SharedUtils.makeToast(getActivity(), String.format(getString(com.lantavia.antivirus.R.string.scan_sd_mount_file_not_exist), ScanStatusUtil.getFileName(sFilePath)), true, false);
			}
		} else {
			SharedUtils.makeToast(getActivity(), getString(com.lantavia.antivirus.R.string.scan_sd_mount_file_unmounted), true, false);
		}
	}

	/**
	 * Confirms deletion of one file. OK hands the file to apkRemover.deleteApk with a
	 * DeletionCallback, and cancel only dismisses. Returns silently when there is no context.
	 */
	private void showDeleteSdCardDialog(final String filePath, final File file) {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		final Dialog dialog = new Dialog(context);

		final Window dialogWindow = dialog.getWindow();
		if (dialogWindow != null) {
			dialogWindow.setBackgroundDrawableResource(com.lantavia.antivirus.R.color.transparent);
		}
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final DialogDeleteSdCardBinding deleteSdCardBinding = DialogDeleteSdCardBinding.inflate(dialog.getLayoutInflater());

		dialog.setContentView(deleteSdCardBinding.getRoot());
		dialog.setCanceledOnTouchOutside(true);

		deleteSdCardBinding.titleText.setText(getString(com.lantavia.antivirus.R.string.app_name_long));
		deleteSdCardBinding.messageText.setText(String.format(getString(com.lantavia.antivirus.R.string.threats_fragment_delete_sd_card_message), ScanStatusUtil.getFileName(filePath)));

		deleteSdCardBinding.cancelButton.setText(getString(com.lantavia.antivirus.R.string.threats_fragment_delete_sd_card_cancel));
		deleteSdCardBinding.cancelButton.setOnClickListener(view -> dialog.dismiss());

		deleteSdCardBinding.okButton.setText(getString(com.lantavia.antivirus.R.string.threats_fragment_delete_sd_card_ok));
		deleteSdCardBinding.okButton.setOnClickListener(view -> {
			apkRemover.deleteApk(file, new DeletionCallback(filePath, file));
			dialog.dismiss();
		});

		dialog.show();

		// Applied after show: sets the window width to the dialogWidth dimension and keeps the
		// height wrapped to its content.
		final Window window = dialog.getWindow();

		if (window != null) {
			final int width = (int) getResources().getDimension(com.lantavia.antivirus.R.dimen.dialogWidth);
			window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Calls e0 on the activity's fragment manager only while the activity is not finishing or
	 * destroyed, then shows the progress fragment; the manager passed on is null when there is no
	 * activity. It runs when a deletion starts.
	 */
	private void closeAndOpenHome() {
		final FragmentActivity fragmentActivity = getActivity();
		FragmentManager fragmentManager = null;

		if (fragmentActivity != null) {
			fragmentManager = fragmentActivity.getSupportFragmentManager();
		}

		if (fragmentManager != null && !PackageUtilsKt.isFinishingOrDestroyed(getActivity())) {
			fragmentManager.e0();
		}

		ProgressFragment.showProgress(fragmentManager, getActivity());
	}

	/**
	 * Mirrors closeAndOpenHome but hides the progress; it runs when a deletion ends and when a
	 * confirmation dialog is cancelled.
	 */
	private void closeAndNavigateBack() {
		final FragmentActivity fragmentActivity = getActivity();
		FragmentManager fragmentManager = null;

		if (fragmentActivity != null) {
			fragmentManager = fragmentActivity.getSupportFragmentManager();
		}

		if (fragmentManager != null && !PackageUtilsKt.isFinishingOrDestroyed(getActivity())) {
			fragmentManager.e0();
		}

		ProgressFragment.hideProgress(fragmentManager, getActivity());
	}

	/**
	 * The ConfirmationDialog is configured entirely through bundle keys: the intent goes under
	 * "extra_data" and the request code under "request", and the dialog is passed to k2 with x()
	 * and the tag "request_storage_access".
	 */
	private void showPermissionDialog(Intent intent, final int requestCode) {
		ConfirmationDialog dialog = new ConfirmationDialog();
		Bundle args = new Bundle();

		args.putInt("title", com.lantavia.antivirus.R.string.apk_rem_permission_dialog_title);
		args.putInt("msg", com.lantavia.antivirus.R.string.apk_rem_permission_dialog_body);
		args.putInt("positive_button", com.lantavia.antivirus.R.string.threats_fragment_delete_sd_card_ok);
		args.putInt("negative_button", com.lantavia.antivirus.R.string.threats_fragment_delete_sd_card_cancel);
		args.putInt("request", requestCode);
		args.putParcelable("extra_data", intent);

		dialog.setArguments(args);
		dialog.k2(x(), "request_storage_access");
	}

	/**
	 * Holds one deletion's path and file, so the results refer to the entry the user confirmed;
	 * deletionStarted and deletionEnded bracket the operation by showing and then hiding the
	 * progress.
	 */
	private class DeletionCallback implements ApkRemoverCallback {

		final String path;
		final File file;

		DeletionCallback(String filePath, File file) {
			this.path = filePath;
			this.file = file;
		}

		@Override
		public void deletionStarted() {
			closeAndOpenHome();
		}

		@Override
		public void deletionEnded() {
			closeAndNavigateBack();
		}

		@Override
		public void onDeleteSuccess() {
			// The entry is removed from the repository, by its path, only on success; on failure
			// it stays listed and only a toast is shown.
			viewModel.getRepository().removeMalware(path);
			SharedUtils.makeToast(getActivity(), getString(com.lantavia.antivirus.R.string.apk_rem_success_message, file.getName()), true, false);
			EventTracker.Companion.getInstance().trackFeatureUsed("malware_scanner", "delete_malware_on_demand", null);
		}

		@Override
		public void onDeleteFail() {
			SharedUtils.makeToast(getActivity(), getString(com.lantavia.antivirus.R.string.scan_sd_mount_file_cannot_delete, file.getName()), true, false);
		}

		@Override
		public void onRequestAccess(Intent intent, int requestCode, boolean openAppDetails) {
			// When openAppDetails is true, the user is asked first through the permission dialog;
			// otherwise the requested activity is launched directly.
			if (openAppDetails) {
				showPermissionDialog(intent, requestCode);
			} else {
				startRequestedActivity(requestCode, intent);
			}
		}
	}
}
