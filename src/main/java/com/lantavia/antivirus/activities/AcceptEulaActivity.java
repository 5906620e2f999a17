/*
 * Reuses the LicenseEulaActivity document screen unchanged, only adding Firebase Performance app
 * start timings for create, start and resume under this class name before each parent callback
 * runs, which then records its own timings too.
 */
package com.lantavia.antivirus.activities;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AcceptEulaActivity extends LicenseEulaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.lantavia.antivirus.activities.AcceptEulaActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.lantavia.antivirus.activities.AcceptEulaActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.lantavia.antivirus.activities.AcceptEulaActivity");
        super.onResume();
    }
}
