/*
 * Holds one string resource id as a compile-time constant for the scanner title.
 */
package app.scanner;

import com.lantavia.antivirus.R;

public final class ScanTitleRes {

	public final static int SCAN_TITLE_RES = R.string.scanner_title_type_online;
}
