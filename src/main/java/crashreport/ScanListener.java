/*
 * Callbacks for a scan: the final state bytes, per-block processing against an aggregated state,
 * and progress percentages.
 */
package crashreport;

public interface ScanListener {
    public void reportResult(byte[] scanState);
    byte[][] processBlocks(byte[][] blockStates, byte[] aggregatedState);
    public void scanProgress(String objectName, String item, int percentage);
}
