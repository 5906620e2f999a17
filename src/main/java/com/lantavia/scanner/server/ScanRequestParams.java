/*
 * What one scan request asks of the engine task: engine flags, scan type (1 one package, 2/7 one
 * file, 3 installed apps, 4 storage, 5 apps and storage, 6 given packages and paths), request id,
 * telemetry metadata and whether to log.
 */
package com.lantavia.scanner.server;

public final class ScanRequestParams {
    public final int scanFlags;
    public final int scanType;
    public final int requestId;
    public final String telemetryMetadata;
    public final boolean isDebug;

    public ScanRequestParams(int scanFlags, int scanType, int requestId, String telemetryMetadata, boolean isDebug) {
        this.scanFlags = scanFlags;
        this.scanType = scanType;
        this.requestId = requestId;
        this.telemetryMetadata = telemetryMetadata;
        this.isDebug = isDebug;
    }
}
