/*
 * Receives a scan's progress and its final list of verdicts. The count update is optional.
 */
package com.lantavia.scanner;

import java.util.ArrayList;

public interface IResponseScan {
    void ResponseScanFinished(ArrayList<ResultInfo> resultScan);

    void ResponseScanInProgress(int actionType, String packageAnalyzed, int progress);

    default void ResponseScanInProgress(int scannedCount, int toScanCount) {
    }
}
