/*
 * Binding adapters and extension helpers that fill scan-screen TextViews: the scan error message,
 * the last-scan time, the scanned item counts and the current scan detail line, plus text size
 * from a dimension resource. Each bind method checks the view and then delegates to the matching
 * set method. A set method does nothing if the view has no context, and those that return Unit
 * return null in that case.
 */
package app.dashboard;

import android.content.Context;
import android.text.Spanned;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.scan.CoroutineBlock;
import app.scan.ScanStatusUtil;

import com.lantavia.antivirus.R;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class TextViewBindingsKt {
    public static final void bindScanErrorText(TextView textView, Integer num) {
        Intrinsics.checkNotNullParameter(textView, "view");
        setScanErrorText(textView, num);
    }

    public static final void setScanErrorText(TextView textView, Integer num) {
        Intrinsics.checkNotNullParameter(textView, "<this>");
        Context context = textView.getContext();
        if (context != null) {
            // A null code selects the no-internet message; otherwise the code is formatted into
            // the with-code string.
            String string = num == null ? context.getString(R.string.scan_error_no_internet) : context.getString(R.string.scan_error_with_code, new Object[]{num});
            textView.setText(string);
        }
    }

    public static final void bindLastScanText(TextView textView, String str) {
        Intrinsics.checkNotNullParameter(textView, "view");
        setLastScanText(textView, str);
    }

    public static final Unit setLastScanText(TextView textView, String str) {
        Intrinsics.checkNotNullParameter(textView, "<this>");
        Context context = textView.getContext();
        if (context != null) {
            String string = context.getString(R.string.few_moments_ago);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            // A null time falls back to the few-moments-ago string, and either text is then
            // wrapped in the last-scan template.
            if (str != null) {
                string = str;
            }
            String string2 = context.getString(R.string.last_scan_text, new Object[]{string});
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            textView.setText(string2);
            return Unit.INSTANCE;
        }
        return null;
    }

    public static final void bindScannedItemsText(TextView textView, int i, int i2) {
        Intrinsics.checkNotNullParameter(textView, "view");
        setScannedItemsText(textView, i, i2);
    }

    public static final Unit setScannedItemsText(TextView textView, int i, int i2) {
        Intrinsics.checkNotNullParameter(textView, "<this>");
        Context context = textView.getContext();
        if (context != null) {
            String str = null;
            // A total of 0 is treated as unknown, so only the scanned count is shown: 5 and 0 use
            // the without-total text, while 5 and 20 use the with-total text.
            if (i2 != 0) {
                str = context.getString(R.string.scanned_items_with_total_text, new Object[]{Integer.valueOf(i), Integer.valueOf(i2)});
            } else {
                str = context.getString(R.string.scanned_items_without_total_text, new Object[]{Integer.valueOf(i)});
            }
            Intrinsics.checkNotNull(str);
            // Flag 0 is the legacy HTML mode, so markup inside these string resources renders as
            // styled text.
            Spanned spanned = HtmlCompat.fromHtml(str, 0);
            Intrinsics.checkNotNullExpressionValue(spanned, "fromHtml(...)");
            textView.setText(spanned);
            return Unit.INSTANCE;
        }
        return null;
    }

    public static final void bindScanDetails(TextView textView, CoroutineBlock coroutineBlock) {
        Intrinsics.checkNotNullParameter(textView, "view");
        if (coroutineBlock == null) {
            // A null block clears the text instead of leaving whatever detail was shown before.
            textView.setText("");
        } else {
            setScanDetailsText(textView, coroutineBlock);
        }
    }

    public static final Unit setScanDetailsText(TextView textView, CoroutineBlock coroutineBlock) {
        Intrinsics.checkNotNullParameter(textView, "<this>");
        Intrinsics.checkNotNullParameter(coroutineBlock, "scanDetails");
        Context context = textView.getContext();
        if (context != null) {
            String str = null;
            Integer type = coroutineBlock.getType();
            // Type 3 shows the fixed dangerous-apps subtitle, types 1 and 2 show the block's path,
            // and a null or any other type shows empty text.
            if (type == null || type.intValue() != 3) {
                if ((type != null && type.intValue() == 2) || (type != null && type.intValue() == 1)) {
                    String path = coroutineBlock.getPath();
                    if (path != null && path.length() != 0) {
                        // The result of km.t_2.U on the path and "/" chooses between file-path and
                        // package-name formatting; a null or empty path yields empty text.
                        str = km.t_2.U(path, "/", false, 2, null) ? ScanStatusUtil.formatFilePath(path) : ScanStatusUtil.formatPackageName(path);
                    } else {
                        str = "";
                    }
                } else {
                    str = "";
                }
            } else {
                str = context.getString(R.string.for_dangerous_apps_subtitle);
            }
            textView.setText(str);
            return Unit.INSTANCE;
        }
        return null;
    }

    public static final void setTextSizeFromRes(TextView textView, Integer num) {
        Intrinsics.checkNotNullParameter(textView, "<this>");
        if (num != null) {
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, and getDimension already returns pixels, so
            // the size is applied without rescaling; a null id leaves the size unchanged.
            textView.setTextSize(0, textView.getResources().getDimension(num.intValue()));
        }
    }
}
