/*
 * A LicenseEulaActivity subclass whose only addition is stamping create, start and resume times
 * into the app start trace under this class name; which document it shows still depends on the
 * "file" extra that the caller passes.
 */
package com.lantavia.antivirus.activities;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AcceptPrivacyPolicyActivity extends LicenseEulaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.lantavia.antivirus.activities.AcceptPrivacyPolicyActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.lantavia.antivirus.activities.AcceptPrivacyPolicyActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.lantavia.antivirus.activities.AcceptPrivacyPolicyActivity");
        super.onResume();
    }
}
