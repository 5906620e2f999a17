/*
 * Keeps the app process alive as a started foreground service, with the fixed notification id 9999
 * that KeepAliveStartingWorker also uses. Both onCreate and onStartCommand build the foreground
 * notification and pass it to ServiceCompat.startForeground, with a service type chosen by API
 * level. In onCreate that call is guarded. When ForegroundServiceUtils.isForegroundStartNotAllowed
 * recognizes the exception, the attempt is counted in settings and reported,
 * KeepAliveStartingWorker is queued unless one is already pending, and the service stops itself
 * so the worker can start it later. In onStartCommand such a refusal only stops the service.
 */
package com.lantavia.antivirus;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.startup.ForegroundServiceUtils;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.notifications.NotificationsUtils;
import com.bd.android.shared.services.ForegroundService;

import com.lantavia.antivirus.ec.EventTracker;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.work.OneTimeWorkRequest;

import time.Clock;

import org.joda.time.DateTime;

public class KeepAliveAppService extends ForegroundService {

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null makes this a start-only service that clients cannot bind to.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder mBuilderForeground = NotificationsUtils.getForegroundServicesNotification(this, R.color.notification_icon_color);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // FOREGROUND_SERVICE_IMMEDIATE exists only from Android 12, so it is applied only there.
        mBuilderForeground.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      }
      ICrashReporter crashReporter = SharedUtils.getCrashReporter();
      crashReporter.log("KeepAliveAppService - onCreate() - startForeground()");
      try {
        // The special-use foreground type exists from Android 14; older levels pass 0.
        ServiceCompat.startForeground(this, 9999,
            mBuilderForeground.build(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
      } catch (Exception e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          if (ForegroundServiceUtils.isForegroundStartNotAllowed(e)) {
            // The counter is incremented before it is read back, so the logged and reported number
            // includes this failure; for example, two earlier attempts report 3.
            AppServices.getPreferences().incrementRestartAttempts();
            int restartAttempts = AppServices.getPreferences().getKeepAliveRestartAttempts();
            crashReporter.log("Caught ForegroundServiceStartNotAllowedException - restartServiceAttempts: " + restartAttempts);
            crashReporter.report(new Exception("Caught ForegroundServiceStartNotAllowedException - restartServiceAttempts: " + restartAttempts, e));
            EventTracker.getInstance().trackFeatureUsed("keep_alive_service_restart", "restartServiceAttempts = " + restartAttempts,"keep_alive_app_service_on_create", new String[]{"current_date = " + new DateTime(Clock.currentTimeMillis()).toString("dd-MM-yyyy")});
            // Checking first avoids queueing a second restart worker while one is already running
            // or enqueued.
            if (!KeepAliveStartingWorker.isRunning(this)) {
              OneTimeWorkRequest workRequest = KeepAliveStartingWorker.createWorkRequest();
              crashReporter.log("KeepAliveAppService - enqueue KeepAliveStartingWorker to restart the service");
              WorkManagerUtilsKt.getSafeWMInstance(this).enqueue(workRequest);
            }
            // The service stops after a refused start so that restarting is left to the worker.
            stopSelf();
          } else {
            crashReporter.log("Caught exception: " + e.getMessage());
            crashReporter.report(new Exception("Caught exception when calling ServiceCompat.startForeground()", e));
            stopSelf();
          }
        } else {
          // Below Android 12 the failure is only logged and reported, and the service is not
          // stopped.
          crashReporter.log("KeepAliveAppService: caught exception " + e.getMessage());
          crashReporter.report(new Exception("KeepAliveAppService: caught exception ", e));
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder mBuilderForeground = NotificationsUtils.getForegroundServicesNotification(this, R.color.notification_icon_color);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        mBuilderForeground.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      }
      SharedUtils.getCrashReporter().log("KeepAliveAppService - onStartCommand(): flags=" + flags + ", startId=" + startId + " - startForeground()");
      try {
        ServiceCompat.startForeground(this, 9999,
            mBuilderForeground.build(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
      } catch (RuntimeException e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ForegroundServiceUtils.isForegroundStartNotAllowed(e)) {
          // The refused start was already handled in onCreate; restarting is left to the worker.
          SharedUtils.getCrashReporter().log("KeepAliveAppService - onStartCommand(): foreground start not allowed");
          stopSelf();
          return Service.START_NOT_STICKY;
        }
        throw e;
      }
    }
    // A null intent returns START_NOT_STICKY, so the system will not recreate the service again. A
    // normal start asks for its intent to be redelivered if the process is killed.
    return intent == null ? Service.START_NOT_STICKY : Service.START_REDELIVER_INTENT;
  }
}
