/*
 * Single-method callback that is handed a list of ResultInfo scan results.
 */
package com.lantavia.scanner.server;

import com.lantavia.scanner.ResultInfo;

import java.util.List;

public interface IPendingScanCallback {
    void execute(List<? extends ResultInfo> results);
}
