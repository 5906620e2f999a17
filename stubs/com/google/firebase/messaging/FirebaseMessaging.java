/*
 * Stand-in for Firebase Cloud Messaging (the Firebase service cannot be had here). It hands out
 * this device's registration token: one made up on first use, or the one last delivered to the
 * messaging service (see FirebaseMessagingService).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        synchronized (this) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
        }
        return Tasks.forResult(token);
    }

    void setToken(String token) {
        this.token = token;
    }
}
