/*
 * Shows one bundled HTML document in a WebView, chosen by the "file" extra as "eula",
 * "privacy-policy" or "license". onCreate checks the launching intent, sets a matching title, sets
 * up the WebView, then loads the page from the app's assets, picking a language-specific EULA when
 * one exists. Each lifecycle callback also records its time in the app start trace.
 */
package com.lantavia.antivirus.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lantavia.antivirus.R;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class LicenseEulaActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.lantavia.antivirus.activities.LicenseEulaActivity");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent or extras there is nothing to choose from, so the screen closes at
        // once; a bundle that lacks "file" still gets through and falls back to the EULA.
        if (intent == null) {
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String file = bundle.getString("file");
        if (file == null) {
            file = "eula";
        }
        setContentView(R.layout.about_eula);
        // An unrecognized value keeps the default title and matches no case in the loading switch
        // below, so the WebView stays blank.
        switch (file) {
            case "eula":
                setTitle(R.string.license_agreement);
                break;
            case "privacy-policy":
                setTitle(R.string.privacy_policy);
                break;
            case "license":
                setTitle(R.string.open_source_licenses);
                break;
        }
        WebView wv = (WebView) findViewById(R.id.about_eula_webview);
        WebSettings wvset = wv.getSettings();
        wvset.setUseWideViewPort(true);
        wvset.setLoadWithOverviewMode(true);
        wvset.setSupportZoom(false);
        // Returning true consumes every long press, so the WebView never starts its own long-press
        // handling such as text selection.
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return true;
            }
        });
        AssetManager assets = getResources().getAssets();
        if (assets != null) {
            String language;
            switch (file) {
                case "eula":
                    Locale l = Locale.getDefault();
                    language = l.getLanguage();
                    try {
                        String[] files = assets.list("");
                        // This is a substring test on the joined root listing: with language "fr",
                        // any root asset whose name contains "eula_fr" selects eula_fr.html. If
                        // there is no such asset, or the listing throws, the generic eula.html
                        // loads instead.
                        if (Arrays.toString(files).contains("eula_" + language)) {
                            wv.loadUrl("file:///android_asset/eula_" + language + ".html");
                            break;
                        }
                        wv.loadUrl("file:///android_asset/eula.html");
                        break;
                    } catch (IOException ex) {
                        wv.loadUrl("file:///android_asset/eula.html");
                        break;
                    }
                case "license":
                    wv.loadUrl("file:///android_asset/licenses.html");
                    break;
                case "privacy-policy":
                    wv.loadUrl("file:///android_asset/privacy_policy.htm");
                    break;
            }
        }
    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.lantavia.antivirus.activities.LicenseEulaActivity");
        super.onStart();
    }

    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.lantavia.antivirus.activities.LicenseEulaActivity");
        super.onResume();
    }
}
