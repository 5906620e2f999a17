/*
 * Holds one drawable resource id as a compile-time constant for the scan icon.
 */
package app.scanner;

import com.lantavia.antivirus.R;

public final class ScanIconRes {

    public final static int SCAN_ICON_RES = R.drawable.ic_scan_hybrid_big;
}
