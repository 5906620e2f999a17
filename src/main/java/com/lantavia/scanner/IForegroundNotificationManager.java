/*
 * Supplies a foreground notification and the id it is shown under.
 */
package com.lantavia.scanner;

import android.app.Notification;

public interface IForegroundNotificationManager {
    int getNotificationId();

    Notification getNotification();
}
