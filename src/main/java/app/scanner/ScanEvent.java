package app.scanner;

/**
 * Data container object for scan related events.
 * Corresponds to a scan state and provides the data for each state to the UI components.
 */
public class ScanEvent {
    private int eventType;

    /**
     * resultCode, progress and totalCount stay null unless a constructor sets them. The two counts
     * default to 0.
     */
    private Integer resultCode = null;

    private String packageName = null;

    private Integer progress = null;

    private Integer totalCount = null;

    private int scannedCount = 0;
    private int threatCount = 0;

    public Integer getTotalCount() {
        return totalCount;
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

    public Integer getThreatCount() {
        return threatCount;
    }

    public int getEventType() {
        return eventType;
    }

    private ScanEvent(int eventType, Integer resultCode, String packageName,
                       Integer progress, Integer totalCount) {
        this.eventType = eventType;
        this.packageName = packageName;
        this.progress = progress;
        this.totalCount = totalCount;
        this.resultCode = resultCode;
    }

    /**
     * totalCount stays null here. scannedCount and threatCount are unboxed, so passing null for
     * either throws NullPointerException.
     */
    public ScanEvent(int eventType, Integer resultCode, String packageName,
                     Integer progress, Integer scannedCount, Integer threatCount) {
        this(eventType, resultCode, packageName, progress, null);
        this.scannedCount = scannedCount;
        this.threatCount = threatCount;
    }

    public ScanEvent(int eventType, int threatCount, Integer totalCount) {
        this(eventType);
        this.threatCount = threatCount;
        this.totalCount = totalCount;
    }

    /**
     * Both counts receive totalScanned.
     */
    public ScanEvent(int eventType, int totalScanned) {
        this(eventType);
        this.scannedCount = totalScanned;
        this.threatCount = totalScanned;
    }

    public ScanEvent(int eventType) {
        this.eventType = eventType;
    }
}
