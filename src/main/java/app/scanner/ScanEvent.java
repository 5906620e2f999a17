package app.scanner;

/**
 * Data container object for scan related events.
 * Corresponds to a scan state and provides the data for each state to the UI components.
 */
public class ScanEvent {
    private int eventType;

    /**
     * resultCode, progress and errorCode stay null unless a constructor sets them. The two counts
     * default to 0.
     */
    private Integer resultCode = null;

    private String packageName = null;

    private Integer progress = null;

    private Integer errorCode = null;

    private int scannedCount = 0;
    private int totalCount = 0;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public Integer getScannedCount() {
        return scannedCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public int getEventType() {
        return eventType;
    }

    private ScanEvent(int eventType, Integer resultCode, String packageName,
                       Integer progress, Integer errorCode) {
        this.eventType = eventType;
        this.packageName = packageName;
        this.progress = progress;
        this.errorCode = errorCode;
        this.resultCode = resultCode;
    }

    /**
     * errorCode stays null here. scannedCount and totalCount are unboxed, so passing null for
     * either throws NullPointerException.
     */
    public ScanEvent(int eventType, Integer resultCode, String packageName,
                     Integer progress, Integer scannedCount, Integer totalCount) {
        this(eventType, resultCode, packageName, progress, null);
        this.scannedCount = scannedCount;
        this.totalCount = totalCount;
    }

    public ScanEvent(int eventType, int totalCount, Integer errorCode) {
        this(eventType);
        this.totalCount = totalCount;
        this.errorCode = errorCode;
    }

    /**
     * Both counts receive totalScanned.
     */
    public ScanEvent(int eventType, int totalScanned) {
        this(eventType);
        this.scannedCount = totalScanned;
        this.totalCount = totalScanned;
    }

    public ScanEvent(int eventType) {
        this.eventType = eventType;
    }
}
