/*
 * Runs the main screen: it shows whether the device is clean, not yet scanned or has detections,
 * and starts scans, results and settings. onCreate sends the user to the EULA screen if it has not
 * been accepted. It then registers with the MalwareManager singleton, so each onScanStateChanged
 * callback re-runs refreshScanStatus, and binds the views. refreshScanStatus picks
 * showThreatStatus or showSafeStatus from the result list; both recolour the scan button, set the
 * status text and update the status notification. The scan service is bound in onStart and unbound
 * in onStop, and onResume refreshes again and shows or dismisses the go_bms dialog.
 */
package com.lantavia.antivirus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import com.bd.android.shared.SdkException;

import device.DeviceInfo;

public class StartActivity extends BaseActivity implements ResultListener {
    private TextView statusView;
    private TextView resultCountView;
    private View scanButton;
    /**
     * Shared results holder; every refreshScanStatus call takes a fresh result list from it.
     */
    private MalwareManager scanResults = null;
    /**
     * Snapshot of the last result list, reused by showThreatStatus to build the type mask.
     */
    private ArrayList detectedThreats = null;
    /**
     * At most one instance is kept; showGoBmsDialog replaces it and onResume dismisses it when the
     * dialog is no longer needed.
     */
    Dialog goBmsDialog = null;
    ScanBackgroundService scanService;
    /**
     * unbindScanService unbinds only while this is true and clears it afterwards, so a repeated
     * onStop does not unbind twice.
     */
    boolean serviceBound = false;
    /**
     * The same connection object must be passed to bindService and unbindService for the unbind to
     * match the bind.
     */
    private ServiceConnection serviceConnection = new ScanServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The EULA screen is started with request 101, while the rest of onCreate still sets up
        // this screen behind it.
        if (!AppConfig.isEulaAccepted()) {
            Intent i = new Intent(StartActivity.this, EulaActivity.class);
            startActivityForResult(i, 101);
        }

        // register listener for scan status changes
        scanResults = MalwareManager.getInstance();
        if (scanResults != null) {
            scanResults.addListener((ResultListener) this);
        }

        setContentView(R.layout.main);
        bindViews();
        refreshScanStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 101:
            // A cancelled EULA closes the app screen; any other result code leaves it open.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the message appears as the screen closes while a scan
        // is still running.
        if (ScanStatus2.isScanning()) {
            showScanNotification();
        }
    }

    private void showScanNotification() {
        NotificationHelper.showMessage(this, getString(R.string.notification_install_scanning_active), false);
    }

    private void bindViews() {
        scanButton = findViewById(R.id.btn_scan);
        // The scan button and the result count both use this activity as their click listener, and
        // onClick routes them by view id.
        scanButton.setOnClickListener(this);

        resultCountView = (TextView)findViewById(R.id.main_result_scan_number);
        resultCountView.setOnClickListener(this);

        statusView = (TextView)findViewById(R.id.main_scan_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until the EULA is accepted, resuming skips both the refresh and the dialog.
        if (AppConfig.isEulaAccepted()) {
            refreshScanStatus();
            if (needsStartActivity()) {
                showGoBmsDialog();
            } else {
                if (goBmsDialog != null)
                    goBmsDialog.dismiss();
            }

        }
    }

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

    private void showGoBmsDialog() {
        trackEvent(DialogType.DIALOG_HAVE_BMS_ACTIVATED);

        // Any earlier dialog is dismissed first, so repeated onResume calls never stack two
        // dialogs.
        if (goBmsDialog != null) {
            goBmsDialog.dismiss();
            goBmsDialog = null;
        }

        goBmsDialog = new Dialog(this);
        goBmsDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        goBmsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        goBmsDialog.setContentView(R.layout.dialog_go_bms);
        TextView goBmstext1 = (TextView) goBmsDialog.findViewById(R.id.go_bms_text_1);
        // The tablet or phone word is inserted into the go_bms_text_1 format before the result is
        // parsed as HTML.
        if (DeviceInfo.isTablet(this)) {
            goBmstext1.setText(Html.fromHtml(getString(R.string.go_bms_text_1, getString(R.string.tablet))));
        } else {
            goBmstext1.setText(Html.fromHtml(getString(R.string.go_bms_text_1, getString(R.string.phone))));
        }

        goBmsDialog.findViewById(R.id.btn_go_bms_ok).setOnClickListener(this);
        // OK clicks go through onClick, while cancelling (back or outside touch) goes to a
        // separate listener.
        goBmsDialog.setOnCancelListener(new GoBmsCancelListener(this));
        goBmsDialog.show();
    }

    private void refreshScanStatus() {
        detectedThreats = scanResults.getResults();

        // Any entry in the list selects the threat view; an empty list selects the safe view.
        boolean hasMalware = !detectedThreats.isEmpty();

        if (hasMalware) {
            showThreatStatus();
        } else {
            showSafeStatus();
        }

        showLastScanTime();
    }

    private void showLastScanTime() {
        TextView scanDateTextView = (TextView) findViewById(R.id.text_view_last_scan);
        scanDateTextView.setText(NotificationHelper.getLastScanText(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_go_bms_ok:
            openBmsPage(DialogType.DIALOG_EXTRA_SECURITY_NO_BMS_GET_IT);
            break;
        case R.id.upsell_bms:
            openBmsPage(DialogType.UPSELL_BMS_TEXT);
            break;
        case R.id.btn_scan:
            // A scan needs both network access and a ready scanner, and a not-ready scanner or an
            // SdkException shows the same retry message.
            if (DeviceInfo.isNetworkAvailable(this)) {
                try {
                    if (com.lantavia.scanner.Scanner.getInstance().isReady()) {
                        Intent intent = new Intent(this, ScanActivity.class);
                        // keep ScanActivity out of the recent tasks list
                        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.setAction("START_SCAN");
                        startActivity(intent);
                        // Finishing here makes ScanActivity replace this screen instead of
                        // stacking on top of it.
                        finish();
                    } else {
                        NotificationHelper.showMessage(this, getString(R.string.retry_scan_failed), false);
                    }
                } catch (SdkException e) {
                    NotificationHelper.showMessage(this, getString(R.string.retry_scan_failed), false);
                }
            } else {
                NotificationHelper.showMessage(this, getString(R.string.scan_activity_NoInternet), false);
            }
            break;
        case R.id.main_result_scan_number:
            // Request 102 is not handled in onActivityResult, so its result falls through to the
            // superclass.
            startActivityForResult(new Intent(this, ResultActivity.class), 102);
            break;
        default:
            super.onClick(v);
        }
    }

    @Override
    public void onScanStateChanged() {
        refreshScanStatus();
    }

    private void showSafeStatus() {
        // Notification state 2 is green (scanned and clean) and 0 is yellow (never scanned);
        // showThreatStatus uses 1.
        if (AppConfig.isDeviceScanned()) {
            scanButton.setBackgroundResource(R.drawable.scan_green);
            statusView.setText(R.string.scan_text_green);
            statusView.setTextColor(getResources().getColor(R.color.text_green));
            NotificationHelper.updateStatusNotification(this, 2);
        } else {
            scanButton.setBackgroundResource(R.drawable.scan_yellow);
            statusView.setText(R.string.scan_text_yellow);
            statusView.setTextColor(getResources().getColor(R.color.text_yellow));
            NotificationHelper.updateStatusNotification(this, 0);
        }
        // No detections means there is nothing to open in the result screen, so the count is
        // hidden.
        resultCountView.setVisibility(View.GONE);
    }

    private void showThreatStatus() {
        // bit 0x1: malware, 0x8: PUA, 0x2: aggressive adware, 0x4: adware
        int typeMask = AppUtils.getThreatTypeMask(detectedThreats);
        // The count comes from a static field, not the list size, so the two can differ.
        int threatCount = MalwareManager.detectedCount;

        // If the count is 0, nothing below runs and the views keep whatever the previous refresh
        // set.
        boolean hasMalware = (!detectedThreats.isEmpty()) && (threatCount != 0);
        boolean hasDangerous = false;

        if (hasMalware) {
            resultCountView.setVisibility(View.VISIBLE);

            // Only the malware bit turns the button red; for example, a mask of 0xC (PUA plus
            // adware) keeps it yellow.
            if ((typeMask & 0x1) == 0) {
                scanButton.setBackgroundResource(R.drawable.scan_yellow);
                hasDangerous = false;
            } else {
                scanButton.setBackgroundResource(R.drawable.scan_red);
                hasDangerous = true;
            }
            if (threatCount == 1) {
                if (hasDangerous) {
                    resultCountView.setText(getString(R.string.scan_red_status_1));
                } else {
                    resultCountView.setText(getString(R.string.scan_yellow_status_1));
                }
            } else {
                if (hasDangerous) {
                    resultCountView.setText(getString(R.string.scan_red_status_n, threatCount));
                } else {
                    resultCountView.setText(getString(R.string.scan_yellow_status_n, threatCount));
                }
            }

            // The checks run in priority order; with mask 0xC the PUA text wins over adware
            // because 0x8 is tested before 0x4.
            if ((typeMask & 0x1) != 0) {
                statusView.setText(getString(R.string.scan_text_red));
            } else if ((typeMask & 0x8) != 0) {
                statusView.setText(getString(R.string.scan_text_yellow_dirty, getString(R.string.pua)));
            } else if ((typeMask & 0x2) != 0) {
                statusView.setText(getString(R.string.scan_text_yellow_dirty, getString(R.string.aggresive_adware)));
            } else if ((typeMask & 0x4) != 0) {
                statusView.setText(getString(R.string.scan_text_yellow_dirty, getString(R.string.adware)));
            }

            NotificationHelper.updateStatusNotification(this, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.menu_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            handled = true;
            break;
        default:
            break;
        }

        // Unhandled items return false so other menu handlers can still process them.
        return handled;
    }

    void bindScanService() {
        // BIND_AUTO_CREATE creates the service if it is not running; each onStart bind is paired
        // with the onStop unbind.
        bindService(new Intent(this, ScanBackgroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    void unbindScanService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
