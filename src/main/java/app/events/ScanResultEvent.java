/*
 * Posted on the EventBus when an on-demand scan ends clean (type 4) or with an error (type 16,
 * with its error code).
 */
package app.events;

public final class ScanResultEvent {
    private final int type;
    private final int errorCode;

    public ScanResultEvent(int type) {
        this(type, 0);
    }

    public ScanResultEvent(int type, int errorCode) {
        this.type = type;
        this.errorCode = errorCode;
    }

    public int getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
