/*
 * Gives the telemetry metadata (JSON text, or null) sent with each scan request.
 */
package com.lantavia.scanner.server;

public interface TelemetryMetadataInterface {
    String getTelemetryMetadata();
}
