/*
 * Receives pending scan results through IPendingScanCallback and sends them as one broadcast to
 * the app's own package. It uses the context held by the Scanner singleton, and it uses one shared
 * instance whose lock serialises the broadcasts.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;

import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.server.IPendingScanCallback;

import java.util.ArrayList;
import java.util.List;

public final class PendingScanResultBroadcaster implements IPendingScanCallback {
    public static final PendingScanResultBroadcaster INSTANCE = new PendingScanResultBroadcaster();

    private PendingScanResultBroadcaster() {
    }

    private final synchronized void broadcastResults(ArrayList<ResultInfo> resultInfo) {
        Context context = Scanner.getInstance().getContext();
        // With no scanner context there is nothing to send through, so the results are dropped
        // without notice.
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.lantavia.scanner.ON_PENDING_SCAN_RESULT");
        // Setting the package limits delivery to receivers in this same app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("RESULT_LIST", resultInfo);
        context.sendBroadcast(intent);
    }

    @Override
    public void execute(List<? extends ResultInfo> scanResult) {
        // Copying into an ArrayList lets the caller pass any List, and gives putExtra a
        // Serializable value to store under RESULT_LIST.
        broadcastResults(new ArrayList<>(scanResult));
    }
}
