/*
 * Implements TelemetryMetadataInterface through one shared instance whose getTelemetryMetadata
 * always returns null.
 */
package app.scanner;

import com.lantavia.scanner.server.TelemetryMetadataInterface;

public final class TelemetryMetadataProvider implements TelemetryMetadataInterface {
    public static final TelemetryMetadataProvider INSTANCE = new TelemetryMetadataProvider();

    private TelemetryMetadataProvider() {
    }

    @Override
    public String getTelemetryMetadata() {
        return null;
    }
}
