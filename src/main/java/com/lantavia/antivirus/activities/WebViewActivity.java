/*
 * Builds intents for a small set of named pages and shows a page in a WebView. createPageIntent
 * turns a page key into one of two intents: an external ACTION_VIEW intent for a localized URL,
 * returned only when an installed activity can handle it, or an intent for this activity carrying
 * "url" and "title" extras. onCreate reads those extras, finishes early if the URL is missing, and
 * loads the URL under a title bar with a back button.
 */
package com.lantavia.antivirus.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bd.android.shared.BDUtils;
import com.lantavia.antivirus.R;

import java.util.List;

/**
 * Activity that shows the content of a web page.
 */
public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    @Nullable
    public static Intent createPageIntent(@NonNull final Context context, @NonNull final String which) {
        switch (which) {
            case "contact-us":
                String contactUsUrl = localizeUrl(context.getString(R.string.contact_us_url), BDUtils.getNonNullLocaleDevice(false));
                return resolveActivityIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(contactUsUrl)));

            case "eula":
                String eulaUrl = localizeUrl(context.getString(R.string.eula_url), BDUtils.getNonNullLocaleDevice(false));
                return resolveActivityIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(eulaUrl)));

            case "privacy-policy":
                String privacyPolicyUrl = localizeUrl(context.getString(R.string.privacy_policy_url), BDUtils.getNonNullLocaleDevice(false));
                return resolveActivityIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));

            // The license page is a bundled asset, so it opens inside this activity rather than in
            // an external app.
            case "license":
                Intent licenseIntent = new Intent(context, WebViewActivity.class);
                licenseIntent.putExtra("url", "file:///android_asset/licenses.html");
                licenseIntent.putExtra("title", context.getString(R.string.licenses_title));

                return licenseIntent;
        }
        return null;
    }

    /**
     * Replaces every "{lang}" placeholder with the given language, so "x/{lang}/eula" with "en"
     * becomes "x/en/eula"; a URL with no placeholder is returned unchanged.
     */
    private static String localizeUrl(String url, String language) {
        return url.replace("{lang}", language);
    }

    @Nullable
    private static Intent resolveActivityIntent(@NonNull final Context context, @NonNull final Intent intent) {
        // An empty list means no activity can handle the intent, and starting it would throw
        // ActivityNotFoundException, so null is returned instead.
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return activities.size() > 0 ? intent : null;
    }

    private void onBackButtonClicked(View view) {
        finish();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent, missing extras, a missing url key or a null url value each finish the
        // activity and log an error before any layout is set.
        if (intent == null) {
            finish();
            BDUtils.logDebugError(TAG, "ERROR: intent is null!!");
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            BDUtils.logDebugError(TAG, "ERROR: extras is null!!");
            return;
        }
        if (!extras.containsKey("url")) {
            finish();
            BDUtils.logDebugError(TAG, "ERROR: extras does not contains url key!!");
            return;
        }

        String url = extras.getString("url");
        if (url == null) {
            finish();
            BDUtils.logDebugError(TAG, "ERROR: extras does not contains url value!!");
            return;
        }
        // The title is optional and may be null; it is used for both the title view and the
        // activity title.
        String title = extras.getString("title");

        // Phones are locked to portrait, while tablets keep their default orientation.
        if (!BDUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.about_eula);
        ((TextView) findViewById(R.id.web_view_title)).setText(title);
        findViewById(R.id.back_button).setOnClickListener((v) -> onBackButtonClicked(v));
        WebView wv = findViewById(R.id.about_eula_webview);

        WebSettings settings = wv.getSettings();
        // Wide viewport with overview mode fits the page width to the screen, and zoom is turned
        // off.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setSupportZoom(false);
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setTitle(title);
        wv.loadUrl(url);
    }
}
