/*
 * Starts BDScanRemoteService when a push message carrying a "scan" command arrives while the
 * device is logged in. The whole extras bundle is forwarded as the "command" extra, and the
 * service parses it again with ScanManager.fromBundle. Other actions, commands that do not parse
 * and non-scan commands are dropped silently.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.login.DeviceIdentity;

import commands.ScanCommand;
import commands.ScanManager;

public class RemoteScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (!DeviceIdentity.isLoggedIn()) {
            return;
        }
        if (action.equals("com.lantavia.fcm.intent.RECEIVE")) {

            final Bundle extras = intent.getExtras();
            ScanCommand command = ScanManager.fromBundle(extras);
            if ((command == null) || (!command.getAction().equals("scan"))) {
                return;
            }
            Intent scanIntent = new Intent(context, BDScanRemoteService.class);
            scanIntent.setAction("scan");
            scanIntent.putExtra("command", extras);
            context.startService(scanIntent);
        }
    }
}
