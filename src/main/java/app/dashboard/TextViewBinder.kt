/*
 * Fills scan-related TextViews with localized text. The set functions build a string from
 * resources and write it to the view, and the bind functions forward to them. bindScanDetailsText
 * first clears the view when there is no event. The set functions returning Unit? return null,
 * leaving the text unchanged, when the view's context is null.
 */
package app.dashboard

import android.widget.TextView
import app.scanner.ScanEvent
import app.scanner.ThreatUtils
import com.lantavia.antivirus.R
import androidx.core.text.HtmlCompat

fun setScanErrorText(textView: TextView, errorCode: Int?) {
    val context = textView.context ?: return

    // A null code shows the no-internet message; any number, including 0, is placed into the
    // formatted error string.
    val text = if (errorCode == null) {
        context.getString(R.string.scan_error_no_internet)
    } else {
        context.getString(R.string.scan_error_with_code, errorCode)
    }

    textView.text = text
}

fun setLastScanText(textView: TextView, timeText: String?): Unit? {
    val context = textView.context ?: return null

    val defaultText = context.getString(R.string.few_moments_ago)
    val displayText = timeText ?: defaultText

    val formattedText = context.getString(R.string.last_scan_text, displayText)
    textView.text = formattedText
    return Unit
}

fun setScannedCountText(textView: TextView, scannedCount: Int, totalScanned: Int): Unit? {
    val context = textView.context ?: return null

    // A total of 0 selects the string without a total; for example, (5, 0) shows only the scanned
    // count, while (5, 20) shows both numbers.
    val text = if (totalScanned != 0) {
        context.getString(R.string.scanned_items_with_total_text, scannedCount, totalScanned)
    } else {
        context.getString(R.string.scanned_items_without_total_text, scannedCount)
    }

    // Parse the HTML markup of the string resource (legacy mode)
    val boldText = HtmlCompat.fromHtml(text, 0)
    textView.text = boldText
    return Unit
}

fun setScanDetailsText(textView: TextView, scanDetails: ScanEvent): Unit? {
    val context = textView.context ?: return null

    // Code 3 shows a fixed subtitle. Codes 1 and 2 name the item: a name containing '/' is read as
    // a file path, and anything else as an app package. Any other code, or a null or empty name,
    // gives an empty string.
    val displayText = when (scanDetails.resultCode) {
        3 -> {
            context.getString(R.string.for_dangerous_apps_subtitle)
        }

        1, 2 -> {
            scanDetails.packageName?.let { packageName ->
                if (packageName.isNotEmpty()) {
                    if (packageName.contains("/")) {
                        ThreatUtils.getFileName(packageName)
                    } else {
                        ThreatUtils.getAppDisplayName(packageName)
                    }
                } else ""
            } ?: ""
        }

        else -> ""
    }

    textView.text = displayText
    return Unit
}


fun bindScanErrorText(view: TextView, errorCode: Int?) {
    setScanErrorText(view, errorCode)
}

fun bindLastScanText(view: TextView, timeText: String?) {
    setLastScanText(view, timeText)
}

fun bindScannedCountText(view: TextView, scannedCount: Int, totalScanned: Int) {
    setScannedCountText(view, scannedCount, totalScanned)
}

fun bindScanDetailsText(view: TextView, scanDetails: ScanEvent?) {
    if (scanDetails == null) {
        view.text = ""
        return
    }

    setScanDetailsText(view, scanDetails)
}
