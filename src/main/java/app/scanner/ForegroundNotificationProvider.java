/*
 * Provides the scanner's foreground-notification settings through one shared instance: a null
 * notification and the fixed identifier 9999.
 */
package app.scanner;

import android.app.Notification;

import com.lantavia.scanner.IForegroundNotificationManager;

public final class ForegroundNotificationProvider implements IForegroundNotificationManager {
    public static final ForegroundNotificationProvider INSTANCE = new ForegroundNotificationProvider();

    private ForegroundNotificationProvider() {
    }

    @Override
    public Notification getNotification() {
        return null;
    }

    @Override
    public int getNotificationId() {
        return 9999;
    }
}
