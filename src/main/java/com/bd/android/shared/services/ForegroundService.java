package com.bd.android.shared.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's started services. Each instance records itself in ForegroundServiceManager
 * while it exists, and none of them can be bound.
 */
public abstract class ForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundServiceManager.INSTANCE.addRunningService(this);
    }

    @Override
    public void onDestroy() {
        ForegroundServiceManager.INSTANCE.removeRunningService(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
