/*
 * Sets up Firebase Remote Config and keeps it current. init applies a minimum fetch interval and
 * the bundled XML defaults, and cancels a periodic fetch task. It then registers a real-time
 * listener that activates new values as soon as an update arrives and records a feature-usage
 * event. fetchConfig is a separate on-demand path that fetches and activates in one call and only
 * logs the outcome.
 */
package remoteconfig;

import android.content.Context;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.ec.EventTracker;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigManager
{
    // in seconds
    private static final long MIN_TIME_BETWEEN_FETCHES = 7200L;

    public static void init(Context context)
    {
        BDUtils.logDebugDebug("RemoteConfig", "init");

        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(MIN_TIME_BETWEEN_FETCHES)
                .build();
        // Neither asynchronous task is awaited, so reads made right after init may run before
        // these settings and defaults are applied.
        config.setConfigSettingsAsync(configSettings);
        config.setDefaultsAsync(R.xml.firebase_defaults);

        // Removes any periodic fetch scheduled under this action name; updates arrive through the
        // listener registered next.
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.antivirus.action.FETCH_REMOTE_CONFIG");

        listenForUpdates(config);
    }

    private static void listenForUpdates(final FirebaseRemoteConfig config)
    {
        config.addOnConfigUpdateListener(new ConfigUpdateListener()
        {
            @Override
            public void onUpdate(ConfigUpdate configUpdate)
            {
                BDUtils.logDebugDebug("RemoteConfig", "real-time config update received, updated keys: " + configUpdate.getUpdatedKeys());

                // The update is fetched but not yet visible; activate makes the new values
                // available to readers of the config.
                config.activate();

                EventTracker.getInstance().trackFeatureUsed("firebase", "remote_config", null, "fetch_new_parameters");
            }

            @Override
            public void onError(FirebaseRemoteConfigException error)
            {
                // Errors are only logged, with the code and the stack trace; nothing is retried
                // here.
                BDUtils.logDebugError("RemoteConfig", "real-time config update error: " + error.getCode());
                BDUtils.logDebugError("RemoteConfig", Log.getStackTraceString(error));
            }
        });
    }

    public static void fetchConfig(final Context context)
    {
        BDUtils.logDebugDebug("RemoteConfig", "fetching new values");
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(task ->
                {
                    // The task's Boolean result is not read, so the same success message is logged
                    // whether or not new values were activated.
                    if (task.isSuccessful())
                    {
                        BDUtils.logDebugDebug("RemoteConfig", "fetch completed successfully; activating new values");
                    }
                    else
                    {
                        BDUtils.logDebugError("RemoteConfig", "couldn't complete a remote config fetch");
                        BDUtils.logDebugError("RemoteConfig", Log.getStackTraceString(task.getException()));
                    }
                });
    }
}
