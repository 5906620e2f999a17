package pushapi;

/**
 * Told when an incoming push message has been handed to its receiver.
 */
public interface PushMessageInfo {
    void onDelivered(String category);
}
