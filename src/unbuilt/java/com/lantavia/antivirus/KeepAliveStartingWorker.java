/*
 * Restarts KeepAliveAppService from background work. RestartScheduler.buildRequest creates a
 * request tagged keep_alive_starting_worker_tag, and when it runs, doWork launches the service
 * with startForegroundService. Callers first call isRestartEnqueued and queue a new request only
 * when no tagged work is running or enqueued.
 */
package com.lantavia.antivirus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.WorkManagerUtilsKt;
import com.bd.android.shared.notifications.NotificationsUtils;

import java.util.List;

import k5.f0_2;
import k5.k_2;
import k5.o0_2;
import k5.z;

import ll.i_2;

import pl.f_2;

public final class KeepAliveStartingWorker extends CoroutineWorker {

  /**
   * A single shared scheduler backs the two static helpers below.
   */
  public static final RestartScheduler companion = new RestartScheduler();
  private final Context appContext;

  public KeepAliveStartingWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    this.appContext = context;
  }

  public static final boolean isRestartEnqueued(Context context) {
    return companion.isEnqueued(context);
  }

  public static final z createRestartRequest() {
    return companion.buildRequest();
  }

  @Override
  public Object doWork(f_2<? super Result> continuation) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      SharedUtils.getCrashReporter().log("KeepAliveStartingWorker - doWork() - startForegroundService");
      Intent intent = new Intent(this.appContext, KeepAliveAppService.class);
      this.appContext.startForegroundService(intent);
    }
    Result result = Result.success();
    return result;
  }

  @Override
  public Object getForegroundInfo(f_2<? super k_2> continuation) {
    // Uses the same notification id 9999 as KeepAliveAppService.
    return new k_2(9999, NotificationsUtils.getDefaultForegroundNotification(this.appContext));
  }

  public static final class RestartScheduler {

    private RestartScheduler() {
    }

    public final boolean isEnqueued(Context context) {
      try {
        // Any exception during the lookup counts as not enqueued, so callers will queue a fresh
        // request.
        for (o0_2 workInfo : (List<o0_2>) WorkManagerUtilsKt.getSafeWMInstance(context).f("keep_alive_starting_worker_tag").get()) {
          // Work counts as pending when its state passes the i_2.M check against RUNNING and
          // ENQUEUED; finished or cancelled entries are ignored.
          if (i_2.M(new o0_2.c_2[]{o0_2.c_2.RUNNING, o0_2.c_2.ENQUEUED}, workInfo.f())) {
            return true;
          }
        }
        return false;
      } catch (Exception unused) {
        return false;
      }
    }

    public final z buildRequest() {
      // The tag must match the one isEnqueued queries, or pending restarts would go undetected.
      z.a_2 builder = new z.a_2(KeepAliveStartingWorker.class).j(f0_2.RUN_AS_NON_EXPEDITED_WORK_REQUEST).a("keep_alive_starting_worker_tag");
      return builder.b();
    }
  }
}
