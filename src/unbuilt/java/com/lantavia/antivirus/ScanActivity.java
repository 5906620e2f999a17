/*
 * Runs the manual scan screen. On a START_SCAN intent it stops other scan services, prepares a
 * dialog that matches the license state and starts ScanBackgroundService, then mirrors the
 * service's progress in three status rows and a percentage button. Progress arrives through
 * broadcast receivers, which are registered in onResume and removed in onPause, and through a
 * bound service whose current state is read back on resume. setStatus moves the rows through
 * statuses such as START_APPS, START_STORAGE, QUERING_SERVER and HAS_RESULT_LIST, and
 * updateStatusText writes item names into the text views that setStatus looked up. A stop dialog
 * ends the scan and returns to StartActivity.
 */
package com.lantavia.antivirus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import analytics.AnalyticsTracker;
import com.bd.android.shared.BDLog;
import com.lantavia.scanner.BDScanOnMountService;
import com.lantavia.scanner.ScannerSettings;
import com.google.firebase.crash.FirebaseCrash;

import util.DeviceInfo;

public class ScanActivity extends BaseActivity {

	
	/**
	 * Used only while serviceBound is true: on resume to replay progress, and when stopping the
	 * scan.
	 */
	ScanBackgroundService backgroundService;
	
	/*
	 * The Dialog for stop scan confirmation
	 */
	Dialog stopDialog = null;

	Button progressButton = null;
	private ImageView progressCircle = null;
	private Animation rotateAnimation = null, rotateAnimation2 = null;

	/**
	 * Cached by setStatus for updateStatusText; they stay null until setStatus handles a status
	 * different from the current one.
	 */
	private TextView appsStatusText = null, sdStatusText = null;
	
	/**
	 * Starts at NONE, so a first setStatus(NONE) returns without touching any view.
	 */
	private ScanStatus currentStatus = ScanStatus.NONE;

	private ScanSettings scanHelper = ScanSettings.getInstance();

	private IntentFilter progressFilter = null;
	private IntentFilter resultFilter = null;
	
	private ProgressReceiver progressReceiver = null;
	private ResultReceiver2 resultReceiver = null;

	private Intent serviceIntent = null;
	
	/**
	 * Cleared by unbindScanService, which calls unbindService only while this is true.
	 */
	boolean serviceBound = false;

	private ServiceConnection serviceConnection = new ServiceConnectionImpl(this);
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver is registered before the action check, so it has to be unregistered again
		// when a missing action ends the activity.
		resultReceiver = new ResultReceiver2(this);
		resultFilter = new IntentFilter("info_result");
		this.registerReceiver(resultReceiver, resultFilter);
		
		
		String startAction = this.getIntent().getAction();
		if (startAction == null) {
			this.unregisterReceiver(resultReceiver);
			resultReceiver = null;
			finish();
			return;
		}
		
		setContentView(R.layout.scan_activity);
		initViews();
		progressCircle.startAnimation(rotateAnimation);
		// Any other non-null action shows the screen without starting a scan.
		if (startAction.equals("START_SCAN")) {
			progressButton.setText(this.getString(R.string.scan_progress, 0));
			
			startScan();
		}

	}

	
	private void setStatus(ScanStatus newStatus) {
		// Repeating the current status returns here so spinners are not restarted; the three rows
		// share one layout, so each child is looked up inside its own row.
		if (currentStatus == newStatus) {
			return;
		}

		currentStatus = newStatus;

		View appsScanningView = this.findViewById(R.id.malware_activity_status_scan_installed_app);
		View storageScanningView = this.findViewById(R.id.malware_activity_status_scan_storage);
		View serverScanningView = this.findViewById(R.id.malware_activity_status_quering_server);

		ImageView appsStatusImage = (ImageView) appsScanningView.findViewById(R.id.ImgMalwareStatusActionSpinner);
		ImageView sdStatusImage = (ImageView) storageScanningView.findViewById(R.id.ImgMalwareStatusActionSpinner);
		ImageView serverStatusImage = (ImageView) serverScanningView.findViewById(R.id.ImgMalwareStatusActionSpinner);

		appsStatusText = (TextView) appsScanningView.findViewById(R.id.TextViewMalwareStatusAction);
		sdStatusText = (TextView) storageScanningView.findViewById(R.id.TextViewMalwareStatusAction);
		TextView serverStatusText = (TextView) serverScanningView.findViewById(R.id.TextViewMalwareStatusAction);

		switch (newStatus) {
		case START_APPS:
			appsScanningView.setVisibility(View.VISIBLE);
			appsStatusImage.setVisibility(View.VISIBLE);
			appsStatusImage.startAnimation(rotateAnimation2);

			appsStatusText.setText(R.string.scan_activity_statusAction_Apps_progress);
			break;
		// Entering the storage step replaces the apps spinner with a checkmark.
		case START_STORAGE:
			appsScanningView.setVisibility(View.VISIBLE);
			storageScanningView.setVisibility(View.VISIBLE);

			appsStatusImage.clearAnimation();

			appsStatusImage.setBackgroundResource(R.drawable.ui_checkmark);

			sdStatusImage.setVisibility(View.VISIBLE);
			sdStatusImage.startAnimation(rotateAnimation2);

			appsStatusText.setText(R.string.scan_activity_statusAction_Apps_finished);
			sdStatusText.setText(R.string.scan_activity_statusAction_SD_card_progress);
			break;
		case QUERING_SERVER:
			appsScanningView.setVisibility(View.VISIBLE);
			storageScanningView.setVisibility(View.VISIBLE);
			serverScanningView.setVisibility(View.VISIBLE);

			appsStatusImage.clearAnimation();

			appsStatusImage.setBackgroundResource(R.drawable.ui_checkmark);

			sdStatusImage.clearAnimation();

			serverStatusImage.setVisibility(View.VISIBLE);
			serverStatusImage.startAnimation(rotateAnimation2);

			appsStatusText.setText(R.string.scan_activity_statusAction_Apps_finished);
			// The storage row shows disabled, then failed for storage state 3, otherwise finished;
			// the first case that matches wins.
			if (!ScannerSettings.getInstance().isStorageScanEnabled()) {
				sdStatusImage.setBackgroundResource(R.drawable.ui_failed);
				sdStatusText.setText(R.string.scan_activity_statusAction_SD_card_disabled);
			} else if (AppUtils.getStorageState() == 3) {
				sdStatusImage.setBackgroundResource(R.drawable.ui_failed);
				sdStatusText.setText(R.string.scan_activity_statusAction_SD_card_failed);
			} else {
				sdStatusImage.setBackgroundResource(R.drawable.ui_checkmark);
				sdStatusText.setText(R.string.scan_activity_statusAction_SD_card_finished);
			}
			serverStatusText.setText(R.string.scan_activity_statusAction_Send_cloud_progress);
			break;
		case HAS_RESULT_LIST:
			// Only the server row changes here; the other rows keep what earlier statuses set.
			appsStatusImage.clearAnimation();
			sdStatusImage.clearAnimation();
			serverStatusImage.clearAnimation();

			serverStatusImage.setVisibility(View.VISIBLE);
			serverStatusImage.setBackgroundResource(R.drawable.ui_checkmark);

			serverStatusText.setText(R.string.scan_activity_statusAction_Send_cloud_finished);
			break;

		case ERROR:
			appsScanningView.setVisibility(View.GONE);
			storageScanningView.setVisibility(View.GONE);
			serverScanningView.setVisibility(View.GONE);
			break;
		case NONE:
			appsScanningView.setVisibility(View.GONE);
			storageScanningView.setVisibility(View.GONE);
			serverScanningView.setVisibility(View.GONE);
			break;
			
		default:
			break;
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// onPause nulls both receivers, so each resume creates and registers them again.
		if(progressReceiver == null)
		{
			progressReceiver = new ProgressReceiver(this);
		}
		progressFilter = new IntentFilter("info_progress");
		this.registerReceiver(progressReceiver, progressFilter);
		
		if(resultReceiver == null)
		{
			resultReceiver = new ResultReceiver2(this);			
		}
		resultFilter = new IntentFilter("info_result");
		this.registerReceiver(resultReceiver, resultFilter);
		
		
		// Replays the service's current progress so the screen is correct without waiting for the
		// next broadcast.
		if(serviceBound && (backgroundService!= null))
		{
			// update the GUI immediately after resume
			onScanProgress(backgroundService.getProgressType(), backgroundService.getProgressObject(), backgroundService.getProgressPercent());
		}

	}


	/**
	 * Binding in onStart and unbinding in onStop keep the service bound only while the activity is
	 * visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		bindScanService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindScanService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(progressReceiver != null)
		{
			this.unregisterReceiver(progressReceiver);
			progressReceiver = null;
		}
		if(resultReceiver != null)
		{
			this.unregisterReceiver(resultReceiver);
			resultReceiver = null;
		}
	}


	void bindScanService() {
		Intent bindServiceIntent = new Intent(this, ScanBackgroundService.class);
		bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	void unbindScanService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}


	/*
	 * Inits views must be called first!
	 */
	private void initViews() {

		// Any exception during setup is reported and logged instead of thrown, so views assigned
		// later in the block can stay null.
		try {

			scanHelper = ScanSettings.getInstance();

			progressCircle = (ImageView) findViewById(R.id.progress_img_circle);
			rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
			rotateAnimation2 = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);

			progressButton = (Button) findViewById(R.id.progress_btn);
			progressButton.setOnClickListener(this);


			scanHelper.init(this.getApplicationContext());

		} catch (Exception e) {
			FirebaseCrash.report(e);
			BDLog.error("InitData - MalwareActivity: " + e.toString());
		}

	}

	private void startScan() {
		// Without network no service is started and the screen keeps its initial state.
		if (!DeviceInfo.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.scan_activity_NoInternet), Toast.LENGTH_LONG).show();
			return;
		}
		// The on-mount and on-install scan services are stopped first so they do not run alongside
		// the manual scan.
		if (AppUtils.isScanOnMountActive(this)) {
			// stop on mount service (should not run at same time with
			// manual scan)
			Intent service = new Intent(this, BDScanOnMountService.class);
			stopService(service);
		}
		if (BDApplication.settings.scanOnInstall) {
			// stop background on-install scan service
			Intent serv = new Intent(this, ScanService.class);
			stopService(serv);
		}
		
		
		// The start dialog follows LicenseManager: infected is checked first, then safe versus not
		// full.
		if (!LicenseManager.isInfected()) {
			if(LicenseManager.isSafe()) {
				prepareDialog(DialogType.START_SCAN_SAFE);	
			} else {
				prepareDialog(DialogType.START_SCAN_NOT_FULL);
			}
		} else { 
			// infected device
			prepareDialog(DialogType.START_SCAN_INFECTED);
		}
		
		long lastScan = LicenseManager.getLastScanTime();
		long now = System.currentTimeMillis();
			
		// Time since the last scan is tracked only when one is recorded, in whole minutes; for
		// example, 150000 ms apart gives 2.
		if(lastScan > 0) {
			long timeFromLastScan = Math.abs(now - lastScan) / (1000 * 60); //scan time in min
			
			AnalyticsTracker.trackScreen("MalwareActivity");
			AnalyticsTracker.trackEvent("MalwareActivity", timeFromLastScan, "TimeFromLastScan-min-", "Start Scan");
		}
		
		// NONE hides all three rows, but it is a no-op while the status is already NONE.
		setStatus(ScanStatus.NONE);


		// start background
		serviceIntent = new Intent(this, ScanBackgroundService.class);
		serviceIntent.setAction("scanning");
		this.startService(serviceIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
			case R.id.btn_stop_scan_ok:
				dismissStopDialog();
				// When bound, the connection is released and then the service is told to stop the
				// scan and itself; otherwise it is stopped by intent.
				if(serviceBound)
				{
					unbindScanService();
					backgroundService.stopScan();
					backgroundService.stopSelf();
				} else {
					Intent scanService = new Intent(this, ScanBackgroundService.class);
					stopService(scanService);
				}
				returnToStart();
				finish();				
				break;
			case R.id.btn_stop_scan_cancel:
				dismissStopDialog();
				break;
			case R.id.progress_btn:
				showStopDialog();
				break;
			default:
				super.onClick(v);
				break;
		}
	}
	
	/**
	 * Nulling the field lets showStopDialog build a new dialog on the next tap.
	 */
	final void dismissStopDialog() {
		if(stopDialog != null) {
			stopDialog.dismiss();
			stopDialog = null;
		}
	}

	private void showStopDialog() {
		// At most one stop dialog exists; taps while it is open do nothing.
		if(stopDialog == null) {
			stopDialog = new Dialog(this );
			Window window = stopDialog.getWindow();
			window.setBackgroundDrawableResource(R.color.transparent); // this make the area outside dialog transparent
			
			stopDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			stopDialog.setContentView(R.layout.dialog_stop_scan);
	
			stopDialog.setCanceledOnTouchOutside(true);
			
			stopDialog.setOnDismissListener(new StopDialogDismissListener(this));
			
			stopDialog.findViewById(R.id.btn_stop_scan_ok).setOnClickListener(this);
			stopDialog.findViewById(R.id.btn_stop_scan_cancel).setOnClickListener(this);
	
			stopDialog.show();
		}
	}
	
	// updates the scan status views with the progress reported by the scan service
	final void onScanProgress(int action, String objectDescription, int percentage) {
		// Actions 1 and 2 need an object name; without one the whole report is ignored, including
		// the percentage.
		if (objectDescription != null || action != 1 && action != 2) {
			switch (action) {
				// Action 0 ends the screen and returns to StartActivity; action 3 switches to the
				// server query row.
				case 0:
					returnToStart();
					finish();
					break;
				case 1:
					setStatus(ScanStatus.START_APPS);
					updateStatusText(action,objectDescription);
					break;
					
				case 2:
					// Action 2 picks the row from the object: a path starting with '/' means
					// storage, anything else means an app.
					if (objectDescription.startsWith("/")) {
						setStatus(ScanStatus.START_STORAGE);
					} else {
						setStatus(ScanStatus.START_APPS);
					}
					updateStatusText(action,objectDescription);
					break;
				case 3: {
					DeviceInfo.log("ScanActivity", "LOG_GEO: ASKING_CLOUD pentru " + objectDescription + " progress: " + percentage);
					setStatus(ScanStatus.QUERING_SERVER);
					break;
				}
				default:
					break;
			}
			// A percentage of 0 or below is shown as 1, so the button never reads zero.
			if (percentage >= 1) {
				progressButton.setText(getString(R.string.scan_progress, percentage));
			} else {
				// show at least 1%
				progressButton.setText(getString(R.string.scan_progress, 1));
			}
		}
	}

	private void returnToStart() {
		Intent intent = new Intent(this, StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// paths starting with "/" are storage files, anything else is an app package
	private void updateStatusText(int action, String objectDescription) {
		// Relies on setStatus having cached appsStatusText and sdStatusText; onScanProgress always
		// calls setStatus first.
		String packageName2 = null;
		int i = 0 ;
		if (objectDescription.startsWith("/")) {
			String sdcard = objectDescription;
			packageName2 = AppUtils.getFileName(sdcard);
		} else {
			String packageName = objectDescription;
			String displayName = scanHelper.getAppName(packageName);
			packageName2 = displayName;
			i = 1;
		}
		// A file or app name that is null or empty leaves the text unchanged.
		if (packageName2 == null || packageName2.length() < 1) {
			return;
		}

		// Action 1 always writes to the apps row; action 2 picks the row by the i flag set above.
		if (action == 1) {
			appsStatusText.setText(getString(R.string.scan_activity_statusAction_Apps_progress, packageName2));
			return;
		}
		if (i != 0) {
			appsStatusText.setText(getString(R.string.scan_activity_statusAction_Apps_progress, packageName2));
		} else {
			sdStatusText.setText(getString(R.string.scan_activity_statusAction_SD_card_progress, packageName2));
		}
	}

}
