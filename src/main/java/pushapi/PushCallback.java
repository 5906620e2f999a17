package pushapi;

/**
 * Told how a push request ended: an HTTP status, or a negative code when none came back.
 */
public interface PushCallback {
    void onResult(int result);
}
