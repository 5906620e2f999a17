/*
 * Shows the inherited license screen and returns result code -1 (RESULT_OK) to its caller whether
 * the user leaves by the toolbar up arrow or the back key, recording each launch lifecycle step
 * for Firebase Performance.
 */
package com.lantavia.antivirus.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.lantavia.antivirus.activities.LicenseEulaActivity;
import com.google.firebase.perf.metrics.AppStartTrace;

public final class AcceptTermsConditionsActivity extends LicenseEulaActivity {
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; other items go to the parent class.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Set before finish so the starting activity receives the result.
        setResult(-1, new Intent());
        finish();
        return true;
    }

    public void onBackPressed() {
        setResult(-1, new Intent());
        finish();
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.lantavia.antivirus.intro.AcceptTermsConditionsActivity");
        super.onCreate(bundle);
    }

    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.lantavia.antivirus.intro.AcceptTermsConditionsActivity");
        super.onResume();
    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.lantavia.antivirus.intro.AcceptTermsConditionsActivity");
        super.onStart();
    }
}
