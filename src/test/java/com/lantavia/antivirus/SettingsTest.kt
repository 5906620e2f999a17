/*
 * Drives the settings screen inside MainActivity under Robolectric. Each test first prepares the
 * device in setUp, then reaches settings through openSettings, which clicks through the terms only
 * when they are not yet accepted. Every click goes through click, which idles the paused main
 * looper so that posted navigation, dialogs and results settle before anything is asserted.
 * Calling openSettings again builds a new MainActivity, which shows whether a choice made earlier
 * was stored rather than only shown.
 */
package com.lantavia.antivirus

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.lantavia.antivirus.activities.AcceptEulaActivity
import com.lantavia.antivirus.activities.AcceptPrivacyPolicyActivity
import com.lantavia.antivirus.activities.WebViewActivity
import com.lantavia.antivirus.intro.AcceptTermsConditionsActivity
import com.lantavia.scanner.Scanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The settings screen, the theme choice, About and the bundled pages.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The Robolectric application that setup, assertions and the simulated restart in the theme
     * test all share.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Tests start with all-files access taken back, so switching on the storage scan asks for
        // access unless a test grants it first.
        TestDevice.setFileAccess(app, false)
    }

    /**
     * Runs every task queued on the paused main looper; without it, navigation and callbacks
     * posted by a click would not have happened yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Returns null when the nav controller has no current destination.
     */
    private fun FragmentActivity.destination() =
        (supportFragmentManager.findFragmentById(R.id.nav_container) as NavHostFragment).navController.currentDestination?.id

    /**
     * Starts the app, accepts the terms on a first start, and opens settings from the dashboard.
     */
    private fun openSettings(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The terms screen is only clicked through when the stored flag says it is not yet
        // accepted, as on a second call within the same test.
        if (!AppServices.getPreferences().isEulaAccepted) {
            main.click(R.id.terms_agreement_checkbox)
            main.click(R.id.enable_protection_button)
        }
        main.click(R.id.settings_button)
        // Fails at once if the dashboard did not navigate to settings, before any test reads views
        // that would be missing.
        assertEquals(R.id.settingsFragment, main.destination())
        return main
    }

    private fun Activity.switch(id: Int) = findViewById<SwitchCompat>(id).isChecked

    @Test
    fun eachSettingsRowKeepsWhatIsSet() {
        val screen = openSettings()
        // Starting state: reports and app uploads are on, and the storage scan is off.
        assertTrue(screen.switch(R.id.send_reports_switch))
        assertTrue(screen.switch(R.id.upload_apps_switch))
        assertFalse(screen.switch(R.id.enable_storage_switch))
        screen.click(R.id.send_reports_switch)
        screen.click(R.id.upload_apps_switch)
        // Access is granted before the click, so switching storage on goes through without the
        // access request that the refusal test answers.
        TestDevice.setFileAccess(app, true)
        screen.click(R.id.enable_storage_switch)
        // The three switches map onto different stores: reports onto the verified-terms
        // preference, uploads and storage onto the Scanner's two statuses.
        assertFalse(AppServices.getPreferences().isEulaAcceptedAndVerified)
        assertFalse(Scanner.getInstance().uploadStatus)
        assertTrue(Scanner.getInstance().scanStorageStatus)

        // Back to the dashboard, whose storage switch must not put back its own earlier state.
        screen.onBackPressedDispatcher.onBackPressed()
        screen.click(R.id.settings_button)
        // The reopened settings screen has to read these values back from where they are stored.
        assertFalse(screen.switch(R.id.send_reports_switch))
        assertFalse(screen.switch(R.id.upload_apps_switch))
        assertTrue(screen.switch(R.id.enable_storage_switch))
    }

    @Test
    fun storageScanWithoutFileAccessIsTurnedOffWhenAccessIsRefused() {
        val screen = openSettings()
        screen.click(R.id.enable_storage_switch)
        // The access request that the storage switch started; answering it with RESULT_CANCELED
        // plays the user refusing.
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // The result is delivered through the looper, so the switch is only reset after idling.
        idle()
        assertFalse(screen.switch(R.id.enable_storage_switch))
        openSettings()
        // A fresh settings screen (terms already accepted, so straight from the dashboard) must
        // leave the Scanner's storage scan off.
        assertFalse(Scanner.getInstance().scanStorageStatus)
    }

    @Test
    fun theChosenThemeAppliesAndOutlivesARestart() {
        openSettings().click(R.id.theme_layout)
        // The theme row opens a dialog, and getLatestDialog finds it to pick the dark option.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dark_mode).performClick()
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A new activity shows the dark-mode description, so the choice was stored and not only
        // applied.
        assertEquals(app.getString(R.string.dark_mode_theme),
            openSettings().findViewById<TextView>(R.id.theme_description).text.toString())

        // A new process starts in the system's mode; the app applies the stored choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        (app as BDApplication).onCreate()
        // Calling the application's onCreate again must restore night mode from the stored choice.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun aboutShowsTheVersion() {
        val screen = openSettings()
        // The expected text formats about_version_name with 1.0, and both the settings row and the
        // About screen must show it.
        val version = app.getString(R.string.about_version_name, "1.0")
        assertEquals(version, screen.findViewById<TextView>(R.id.about_description).text.toString())
        screen.click(R.id.about_layout)
        assertEquals(R.id.aboutFragment, screen.destination())
        assertEquals(version, screen.findViewById<TextView>(R.id.version).text.toString())
        // The About screen's own back button must return to settings.
        screen.click(R.id.back_button)
        assertEquals(R.id.settingsFragment, screen.destination())
    }

    @Test
    fun theLinksOpenTheWebPagesInTheDeviceLanguageAndTheLicencesInTheApp() {
        val screen = openSettings()
        // nextStartedActivity removes each intent as it returns it, so this drains the ones left
        // from startup and leaves only those the clicks start.
        while (shadowOf(app).nextStartedActivity != null) Unit
        screen.click(R.id.terms_layout)
        // With no activity resolving https links, the terms row starts nothing.
        assertNull("no browser, nothing to open", shadowOf(app).nextStartedActivity)

        TestDevice.installBrowser(app)
        // Each row opens an ACTION_VIEW page under the English path, which is the language of
        // Robolectric's default device.
        for ((row, path) in listOf(R.id.contact_layout to "contact-us", R.id.terms_layout to "legal/eula", R.id.privacy_layout to "legal/privacy-policy")) {
            screen.click(row)
            val page = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals("https://www.lantavia.example/en/$path/", page.dataString)
        }

        screen.click(R.id.licenses_layout)
        // The licences row stays in the app: the started intent is used to build WebViewActivity.
        val licences = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.licenses_title), licences.findViewById<TextView>(R.id.web_view_title).text.toString())
        // The shadow WebView records the last URL loaded, which must be the bundled licences
        // asset.
        assertEquals("file:///android_asset/licenses.html", shadowOf(licences.findViewById<WebView>(R.id.about_eula_webview)).lastLoadedUrl)
    }

    @Test
    fun theAgreementScreensShowTheBundledPages() {
        // Each triple gives the activity, the value of its file extra and the asset it must load.
        for ((type, file, asset) in listOf(
            Triple(AcceptEulaActivity::class.java, "eula", "eula.html"),
            Triple(AcceptPrivacyPolicyActivity::class.java, "privacy-policy", "privacy_policy.htm"),
            Triple(AcceptTermsConditionsActivity::class.java, "license", "licenses.html"),
        )) {
            val screen = Robolectric.buildActivity(type, Intent(app, type).putExtra("file", file)).setup().get()
            assertEquals("file:///android_asset/$asset", shadowOf(screen.findViewById<WebView>(R.id.about_eula_webview)).lastLoadedUrl)
            // The asset must exist in the app's assets and contain a heading; the asset name is
            // the failure message.
            assertTrue(asset, app.assets.open(asset).reader().readText().contains("<h1>"))
            // Only the terms-and-conditions screen is checked for reporting RESULT_OK when it is
            // left with back.
            if (screen is AcceptTermsConditionsActivity) {
                screen.onBackPressed()
                assertEquals("read terms report back", Activity.RESULT_OK, shadowOf(screen).resultCode)
            }
        }
    }
}
