/*
 * Settings screen with toggles for storage scanning and extra security, and rows for about, EULA
 * and more apps. The storage toggle writes straight through to Scanner, both the active flag and
 * the saved setting. The extra security toggle opens StartActivity when the feature is already
 * enabled, or otherwise shows a dialog offering to open or get the companion app. onResume resyncs
 * that toggle with its listener detached. The rows and the dialog buttons share one onClick, and
 * unknown ids go to BaseActivity.
 */
package com.lantavia.antivirus;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lantavia.scanner.Scanner;

public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * May be null when the layout lacks the view; initViews then skips storage setup.
     */
    private CompoundButton storageToggle = null;
    CompoundButton extraSecurityToggle = null;
    /**
     * Rebuilt on each showExtraSecurityDialog call; the dialog button handlers dismiss whichever
     * instance is current.
     */
    private Dialog extraSecurityDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (toolbar != null) {
            toolbar.setTitle(this.getTitle());
        }
        initViews();

    }

    private void initViews() {

        Scanner scanner = Scanner.getInstance();

        findViewById(R.id.settings_moreapps_container).setOnClickListener(this);
        findViewById(R.id.settings_eula_container).setOnClickListener(this);
        findViewById(R.id.settings_about_container).setOnClickListener(this);

        storageToggle = (CompoundButton) findViewById(R.id.settings_storage_btn_status);
        if (storageToggle != null) {
            storageToggle.setOnCheckedChangeListener(this);
            // The listener is attached before setChecked, so a saved value that differs from the
            // view's state fires onCheckedChanged, which saves the same value again.
            boolean enabled = scanner.isStorageScanEnabled();
            storageToggle.setChecked(enabled);
            // Makes the scanner's active state match the saved setting each time the screen is
            // created.
            scanner.setStorageScanActive(enabled);
        }

        extraSecurityToggle = (CompoundButton) findViewById(R.id.settings_extra_security_btn_status);
        if (extraSecurityToggle != null) {
            // Its checked state is set in onResume, which runs after onCreate.
            extraSecurityToggle.setOnCheckedChangeListener(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the toggle reflects changes made while another activity was
        // in front.
        updateExtraSecurityToggle();
    }

    /**
     * setChecked fires onCheckedChanged only when the value changes. The listener is detached while
     * the state is restored, so refreshing the toggle does not launch StartActivity.
     */
    private void updateExtraSecurityToggle() {
        extraSecurityToggle.setOnCheckedChangeListener(null);
        if (isExtraSecurityEnabled()) {
            extraSecurityToggle.setChecked(true);
        } else {
            extraSecurityToggle.setChecked(false);
        }
        extraSecurityToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Scanner scanner;

        switch (buttonView.getId()) {
            // Both calls are needed: one changes the running scanner and the other persists the
            // choice.
            case R.id.settings_storage_btn_status:
                scanner = Scanner.getInstance();
                scanner.setStorageScanActive(isChecked);
                scanner.saveStorageScanEnabled(isChecked);
                break;
            case R.id.settings_extra_security_btn_status:
                // Unchecking triggers nothing. Checking either hands off to StartActivity and
                // closes this screen, or shows the dialog when the feature is not enabled.
                if (isChecked) {
                    if (isExtraSecurityEnabled()) {
                        Intent appBMSIntent = new Intent(this, StartActivity.class);
                        appBMSIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        this.startActivity(appBMSIntent);
                        this.finish();
                    } else {
                        showExtraSecurityDialog();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            /* settings */
            case R.id.settings_about_container:
                this.startActivity(new Intent("about", null, this, AboutEulaActivity.class));
                break;
            case R.id.settings_eula_container:
                this.startActivity(new Intent("eula", null, this, AboutEulaActivity.class));
                break;
            // Tries the store app's market URI first, then the web URL, and does nothing if
            // neither resolves. The referrer source fills both utm_source and utm_campaign, with
            // %3D and %26 encoding "=" and "&" inside the referrer value.
            case R.id.settings_moreapps_container:

                String source = AppUtils2.getReferrerSource();

                String moreAppsUri = "market://search?q=pub:Examplesoft" +
                    "&referrer=utm_source%3D" + source + "%26utm_medium%3Dmore_apps%26utm_campaign%3D" + source;

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(moreAppsUri));
                // Verify it can be handled.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    String webMoreAppsURL = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID&referrer=utm_source%3D" +
                        source + "%26utm_medium%3Dmore_apps%26utm_campaign%3D" + source;

                    final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webMoreAppsURL));
                    if (webIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(webIntent);
                    }
                }
                break;

            /* dialog */
            case R.id.btn_extra_security_ok:
                // An installed app with a launch intent is opened in upgrade mode; in every other
                // case the get-it flow runs. The dialog is dismissed either way.
                if (AppUtils2.isBmsInstalled()) {
                    Intent appBMSIntent = getPackageManager().getLaunchIntentForPackage("com.lantavia.security");
                    if (appBMSIntent != null) {
                        reportDialogEvent(DialogType.DIALOG_EXTRA_SECURITY_BMS_DEACTIVATED_UPGRADE);
                        appBMSIntent.putExtra("START_UPGRADE_FROM_AV_FREE", true);
                        startActivity(appBMSIntent);
                    } else {
                        handleGetIt(DialogType.DIALOG_EXTRA_SECURITY_NO_BMS_GET_IT);
                    }
                } else {
                    handleGetIt(DialogType.DIALOG_EXTRA_SECURITY_NO_BMS_GET_IT);
                }

                extraSecurityDialog.dismiss();
                break;
            case R.id.btn_extra_security_cancel:
                extraSecurityDialog.dismiss();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void showExtraSecurityDialog() {
        // A new dialog per call, so its texts always match the current enabled and installed
        // state.
        extraSecurityDialog = new Dialog(this);
        extraSecurityDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        extraSecurityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        extraSecurityDialog.setContentView(R.layout.dialog_extra_security);
        extraSecurityDialog.setCanceledOnTouchOutside(true);
        extraSecurityDialog.setOnCancelListener(new DialogCancelListener(this));
        extraSecurityDialog.setOnDismissListener(new DialogDismissListener(this));

        TextView firstText = (TextView) extraSecurityDialog.findViewById(R.id.extra_security_text_1);
        TextView secondText = (TextView) extraSecurityDialog.findViewById(R.id.extra_security_text_2);

        Button buttonOK = (Button) extraSecurityDialog.findViewById(R.id.btn_extra_security_ok);
        Button buttonCancel = (Button) extraSecurityDialog.findViewById(R.id.btn_extra_security_cancel);

        // update dialog texts and button
        if (isExtraSecurityEnabled()) {
            reportDialogEvent(DialogType.DIALOG_EXTRA_SECURITY_BMS_DEACTIVATED);
            firstText.setText(Html.fromHtml(getString(R.string.dialog_extra_security_message_bms_deactivated_1)));
            secondText.setText(Html.fromHtml(getString(R.string.dialog_extra_security_message_bms_deactivated_2)));
            buttonOK.setText(R.string.dialog_extra_security_bms_deactivated_OK);
            buttonCancel.setText(R.string.dialog_extra_security_bms_deactivated_CANCEL);
        } else {
            reportDialogEvent(DialogType.DIALOG_EXTRA_SECURITY_NO_BMS);
            firstText.setText(Html.fromHtml(getString(R.string.dialog_extra_security_message_no_bms_1)));
            secondText.setText(Html.fromHtml(getString(R.string.dialog_extra_security_message_no_bms_2)));
            if (AppUtils2.isBmsInstalled()) {
                buttonOK.setText(R.string.dialog_extra_security_bms_deactivated_OK);
            } else {
                buttonOK.setText(R.string.dialog_extra_security_no_bms_OK);
            }
            buttonCancel.setText(R.string.dialog_extra_security_no_bms_CANCEL);
        }

        (extraSecurityDialog.findViewById(R.id.btn_extra_security_ok)).setOnClickListener(this);
        (extraSecurityDialog.findViewById(R.id.btn_extra_security_cancel)).setOnClickListener(this);
        extraSecurityDialog.show();

    }
}
