package keepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm that ProductKeepAliveHandler.scheduleKeepAlive sets, and sends the
 * keep-alive report when the last one is old enough.
 */
public final class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null
                || !"com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM".equals(intent.getAction())) {
            return;
        }
        ProductKeepAliveHandler handler = ProductKeepAliveHandler.INSTANCE;
        if (handler.isKeepAliveDue()) {
            handler.sendKeepAlive(context);
        }
    }
}
