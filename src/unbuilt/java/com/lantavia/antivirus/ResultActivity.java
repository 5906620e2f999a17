/*
 * Shows the result of a scan in one of three layouts picked from the launching intent: a clean
 * screen, an error screen with a rescan button, or a list of detected items from MalwareManager.
 * The adapter is built on resultList, and each removal from that list is followed by
 * updateCountText and notifyDataSetChanged so the count and the rows stay in step. A row's
 * uninstall button either deletes a storage file after confirmation or starts removal of an
 * installed app. Result changes reported through ResultListener cause a refresh only while the
 * activity is resumed.
 */
package com.lantavia.antivirus;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import util.DeviceInfo;

public class ResultActivity extends BaseActivity implements ResultListener {
	// header extra action button
	private Button extraActionButton = null;
	ResultListAdapter adapter = null;
	MalwareManager malwareManager = null;
	ArrayList resultList = null;
	private ListView listView = null;

	private TextView countText = null;

	private int infectedCount = 0;

	/**
	 * Set once the list is built in onCreate, so the first onResume skips a redundant refresh;
	 * onResume clears it so later resumes refresh.
	 */
	private boolean listShown = false;
	/**
	 * True between onResume and onPause; onResultsChanged ignores changes while it is false.
	 */
	private boolean resumed = false;
	private boolean showError = false;
	private int errorCode = 0;
	/**
	 * Package of the last app item acted on, kept so onActivityResult can check that same package.
	 */
	private String selectedPath = null;
	
	/**
	 * Each layout branch returns early; the clean and error branches leave malwareManager, adapter
	 * and listView null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = this.getIntent();
		if (i == null) {
			finish();
			return;
		}
		boolean showClean = i.getBooleanExtra("clean", false);
		if (showClean) {
			showCleanScreen();
			return;
		}
		
		showError = i.getBooleanExtra("error", false);
		if (showError) {
			errorCode = i.getIntExtra("errorcode", 0);
			setContentView(R.layout.scan_error);
			findViewById(R.id.btn_rescan).setOnClickListener(this);
			TextView errorCodeText = (TextView) findViewById(R.id.retry_error_code);
			// Error code -109 gets the no-internet text; any other code, including the default 0,
			// is formatted into the generic retry message.
			if (errorCode == -109) {
				errorCodeText.setText(getString(R.string.retry_no_internet));
			} else {
				errorCodeText.setText(getString(R.string.retry_error_code, errorCode));
			}
			return;
		}
		
		BDApplication.initialize(this.getApplicationContext());
		setContentView(R.layout.malware_list);
		malwareManager = MalwareManager.getInstance();
		if (malwareManager != null) {
			malwareManager.setResultListener(this);
		}

		// Count Title
		countText = (TextView) findViewById(R.id.malware_list_count_apps);
		resultList = malwareManager.getResults();
		if (resultList.isEmpty()) {
			resultList = malwareManager.getResults();
		}
		// An empty result list goes straight to the clean screen and no adapter is created.
		if (resultList.isEmpty()) {
			showCleanScreen();
			return;
		}
		adapter = new ResultListAdapter(this, this, resultList);
		// updateCountText prunes resultList in place and swaps in the clean screen if nothing is
		// left.
		updateCountText();

		listView = (ListView) findViewById(R.id.malware_list_view);
		listView.setAdapter(adapter);
		listView.setDividerHeight(3);
		listShown = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (malwareManager != null) {
			// Only the resume that directly follows onCreate's list setup is skipped; every later
			// resume refreshes.
			if (!listShown) {
				refreshList();
			}
			listShown = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Reached for the clean intent, for an empty initial list, and whenever pruning empties the
	 * list.
	 */
	private void showCleanScreen() {
		setContentView(R.layout.scan_congrats);
		extraActionButton = (Button) findViewById(R.id.btn_extra_action);
		extraActionButton.setOnClickListener(this);

		AppUtils2.setupResultScreen(this, 3);
	}

	/**
	 * runOnUiThread makes RefreshTask touch views on the UI thread, whichever thread calls this.
	 */
	private synchronized void refreshList() {
		runOnUiThread(new RefreshTask(this));
	}

	@Override
	public void onBackPressed() {
		returnToStart();
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.upsell_bms:
			showDialog(DialogType.UPSELL_BMS_TEXT);
			break;
		case R.id.btn_extra_action:
			returnToStart();
			finish();
			break;
		case R.id.btnUninstall:
			// Row buttons carry their list position as an Integer tag; positions outside the list
			// are ignored below.
			int pos = ((Integer) v.getTag());
			handleItemAction(pos);
			break;
		case R.id.btn_rescan:
			if (!DeviceInfo.isNetworkAvailable(this)) {
				AppUtils2.showMessage(this, getString(R.string.scan_activity_NoInternet), false);
				return;
			}
			finish();
			Intent intent = new Intent(this, ScanActivity.class);
			intent.setAction("START_SCAN");
			startActivity(intent);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void returnToStart() {
		AppUtils.clearNotification(this);
		Intent intent = new Intent(this, StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void handleItemAction(final int pos) {
		if (pos < 0 || pos >= resultList.size()) {
			return;
		}
		// DELETE SDCard
		if (((ResultItem) resultList.get(pos)).filePath != null) {
			final String isSDCard = ((ResultItem) resultList.get(pos)).filePath;

			final File deleteFile = new File(isSDCard);

			int sdcardState = AppUtils.getStorageState();
			// Only storage states 1 and 2 allow deletion; any other state shows the unmounted
			// message and keeps the item.
			if (!(sdcardState == 2 || sdcardState == 1)) {
				Toast.makeText(this, getString(R.string.scan_sd_mount_file_unmounted), Toast.LENGTH_LONG).show();
			} else if (deleteFile.exists()) {
				new AlertDialog.Builder(this).setIcon(R.drawable.icon_dialog).setTitle(R.string.app_name)
						.setMessage(String.format(getString(R.string.scan_activity_deleteSDCard_message), AppUtils.getFileName(isSDCard)))
						.setPositiveButton(getString(R.string.scan_activity_deleteSDCard_OK), new DeleteDialogListener(this, deleteFile, pos, isSDCard))
						.setNegativeButton(getString(R.string.scan_activity_deleteSDCard_CANCEL), null).show();
			} else {
				// A file already gone from storage is dropped from both the list and the manager
				// without asking.
				resultList.remove(pos);
				malwareManager.removeResult(isSDCard);

				updateCountText();
				adapter.notifyDataSetChanged();
				Toast.makeText(this, String.format(getString(R.string.scan_sd_mount_file_not_exist), AppUtils.getFileName(isSDCard)), Toast.LENGTH_LONG).show();
			}
		} else {
			ResultItem removeFromList = (ResultItem) resultList.get(pos);
			selectedPath = removeFromList.packageName;
			
			// for deleted or updated apps quick remove them from list
			if (!ScanSettings.getInstance().isInstalled(selectedPath)) {
				resultList.remove(removeFromList);
				updateCountText();
				adapter.notifyDataSetChanged();
			} else {
				if(AppUtils2.canUninstall(this, selectedPath))
				{
					uninstallApp(selectedPath);				
				}
				else
				{
					AppUtils2.prepareUninstall(this, selectedPath);
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 11: {
			// When request 11 returns, an app that is still installed and still cannot be
			// uninstalled directly goes through prepareUninstall again.
			if (ScanSettings.getInstance().isInstalled(selectedPath) && !AppUtils2.canUninstall(this, selectedPath)) {
				AppUtils2.prepareUninstall(this, selectedPath);
			}
			break;
			}
		}
	}

	/**
	 * Removes the entries of threat categories that are not flagged and
	 * updates the infected items count.
	 */
	public void updateCountText() {
		// Each flag bit (8, 4, 2, 1) matches one category string; a clear bit removes every item
		// of that category, and a set bit adds one to nullPositions.
		int differentThreatType = AppUtils.getThreatFlags(resultList);

		int nullPositions = 0;

		if ((differentThreatType & 8) == 0) {
			// remove pua apps from list
			Iterator iter = resultList.iterator();
			while (iter.hasNext()) {
				ResultItem item = (ResultItem) iter.next();
				if (item.category.equals(getString(R.string.malware_list_pua_apps))) {
					iter.remove();
				}
			}
		} else {
			nullPositions++;
		}
		if ((differentThreatType & 4) == 0) {
			// remove adware apps from list
			Iterator iter = resultList.iterator();
			while (iter.hasNext()) {
				ResultItem item = (ResultItem) iter.next();
				if (item.category.equals(getString(R.string.malware_list_adware_apps))) {
					iter.remove();
				}
			}
		} else {
			nullPositions++;
		}
		if ((differentThreatType & 2) == 0) {
			// remove aggresive apps from list
			Iterator iter = resultList.iterator();
			while (iter.hasNext()) {
				ResultItem item = (ResultItem) iter.next();
				if (item.category.equals(getString(R.string.malware_list_aggressive_adware_apps))) {
					iter.remove();
				}
			}
		} else {
			nullPositions++;
		}
		if ((differentThreatType & 1) == 0) {
			// remove malicious apps from list
			Iterator iter = resultList.iterator();
			while (iter.hasNext()) {
				ResultItem item = (ResultItem) iter.next();
				if (item.category.equals(getString(R.string.malware_list_malicios_apps))) {
					iter.remove();
				}
			}

		} else {
			nullPositions++;
		}
		if(resultList.isEmpty())
		{
			showCleanScreen();
		}
		else
		{
			// Example: 6 entries with bits 8 and 1 set give nullPositions 2 and infectedCount 4; a
			// count of exactly 1 uses the singular string.
			infectedCount = resultList.size() - nullPositions;
			if (infectedCount == 1) {
				countText.setText(getString(R.string.scan_result_count_infected_items_1));
			} else {
				countText.setText(getString(R.string.scan_result_count_infected_items_n, infectedCount));
			}
		}
	}

	@Override
	public void onResultsChanged() {
		// Changes that arrive while paused are not applied here; the next onResume refreshes
		// instead.
		if (resumed) {
			refreshList();
		}
	}

	
}
