package remoteconfig;

import android.content.Context;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.scheduler.BDTaskScheduler;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.ec.EventTracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ej.c_2;
import ej.l_2;
import ej.p_2;

public class RemoteConfigManager
{
    // in seconds
    private static final long MIN_TIME_BETWEEN_FETCHES = 7200L;

    public static void init(Context context)
    {
        BDUtils.logDebugDebug("RemoteConfig", "init");

        final FirebaseRemoteConfig config = FirebaseRemoteConfig.o();

        final p_2 configSettings = new p_2.b_2()
                .e(MIN_TIME_BETWEEN_FETCHES)
                .c();
        config.v(configSettings);
        config.x(R.xml.firebase_defaults);

        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.antivirus.action.FETCH_REMOTE_CONFIG");

        listenForUpdates(config);
    }

    private static void listenForUpdates(final FirebaseRemoteConfig config)
    {
        config.h(new c_2()
        {
            @Override
            public void a(ej.b_2 configUpdate)
            {
                BDUtils.logDebugDebug("RemoteConfig", "real-time config update received, updated keys: " + configUpdate.b());

                config.g();

                EventTracker.getInstanceOrThrow().trackFeatureUsed("firebase", "remote_config", null, "fetch_new_parameters");
            }

            @Override
            public void b(l_2 error)
            {
                BDUtils.logDebugError("RemoteConfig", "real-time config update error: " + error.getCode());
                BDUtils.logDebugError("RemoteConfig", Log.getStackTraceString(error));
            }
        });
    }

    public static void fetchConfig(final Context context)
    {
        BDUtils.logDebugDebug("RemoteConfig", "fetching new values");
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.o();
        firebaseRemoteConfig
                .j()
                .b(task ->
                {
                    if (task.o())
                    {
                        BDUtils.logDebugDebug("RemoteConfig", "fetch completed successfully; activating new values");
                    }
                    else
                    {
                        BDUtils.logDebugError("RemoteConfig", "couldn't complete a remote config fetch");
                        BDUtils.logDebugError("RemoteConfig", Log.getStackTraceString(task.j()));
                    }
                });
    }
}
