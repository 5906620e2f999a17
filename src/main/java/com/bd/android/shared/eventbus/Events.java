package com.bd.android.shared.eventbus;

/**
 * Account events posted on the default EventBus: Login when a session starts, Logout when it ends,
 * InvalidCredentials when the server rejects the stored credentials (reason names why).
 */
public final class Events {
    private Events() {
    }

    public static final class Login {
    }

    public static final class Logout {
    }

    public static final class InvalidCredentials {
        public final String reason;

        public InvalidCredentials(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }
}
