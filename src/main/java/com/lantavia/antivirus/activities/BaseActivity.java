/*
 * Shared base for activities that logs each lifecycle callback under the "lifecycle" tag and fades
 * in and out on create and destroy. It reads the app state and the window controller in onCreate,
 * and can lock the screen to portrait there. onResume then redirects or activates the window
 * controller, deactivates it if the app state is invalid, and may finish any activity other than
 * MainActivity.
 */
package com.lantavia.antivirus.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lantavia.antivirus.ActivityHelper;
import com.lantavia.antivirus.AppSettings;
import com.lantavia.antivirus.AppState;
import com.lantavia.antivirus.MainActivity;
import com.lantavia.antivirus.R;

import util.DebugLog;
import util.WindowController;

/**
 * Base class for all activities.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null until onCreate runs; onResume dereferences it, so subclasses must call
     * super.onCreate.
     */
    protected AppState appState = null;
    protected WindowController windowController = null;

    @Override
    public void onClick(final View view) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("lifecycle", "onActivityResult() called in " + this.toString() + " with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        appState = AppSettings.getAppState();
        windowController = WindowController.getInstance();

        // Lock to portrait unless the device or this activity allows rotation
        if (!ActivityHelper.isRotationAllowed(this) && !allowsRotation()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        DebugLog.log("lifecycle", "onCreate in " + this.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("lifecycle", "onDestroy in " + this.toString());
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("lifecycle", "onPause in " + this.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("lifecycle", "onResume in " + this.toString());

        // When a redirect happens, the window controller is not set active here.
        if (ActivityHelper.needsRedirect()) {
            ActivityHelper.redirect(this);
        } else {
            windowController.setActive(true);
        }

        // Runs after the redirect branch, so an invalid state turns the controller off even if it
        // was just set active, and skips the finish check.
        if (!appState.isValid()) {
            windowController.setActive(false);
            return;
        }

        // MainActivity is never finished by this check; only other activities close when
        // ActivityHelper.shouldFinish() returns true.
        if (!((Object) BaseActivity.this instanceof MainActivity)) {
            if (ActivityHelper.shouldFinish()) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("lifecycle", "onStart in " + this.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("lifecycle", "onStop in " + this.toString());
    }

    /**
     * Subclasses return true to skip the portrait lock; it is read only in onCreate.
     */
    public boolean allowsRotation() {
        return false;
    }
}
