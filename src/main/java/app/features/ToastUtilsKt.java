/*
 * Shows a custom toast, inflated from simple_toast, placed relative to an anchor view inside a
 * root view, and only when both views are visible on screen.
 */
package app.features;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import com.lantavia.antivirus.R;

public final class ToastUtilsKt {
    @SuppressLint({"InflateParams"})
    public static final void showToastAbove(View rootView, View view, int message) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        Intrinsics.checkNotNullParameter(view, "view");
        Context context = rootView.getContext();
        if (context == null) {
            return;
        }
        Rect rootRecord = new Rect();
        Rect anchorRecord = new Rect();
        boolean callerOnScreen = rootView.getGlobalVisibleRect(rootRecord);
        // The anchor is measured only when the root is visible; if either one is off screen, no
        // toast appears.
        boolean anchorOnScreen = callerOnScreen && view.getGlobalVisibleRect(anchorRecord);
        if (!callerOnScreen || !anchorOnScreen) {
            return;
        }
        // This is the distance from the anchor's top to the root's bottom, scaled by 1.1 below;
        // e.g. a root bottom of 2000 and an anchor top of 1700 give 300, so the y offset is 330.
        int yOffset = rootRecord.bottom - anchorRecord.top;
        Toast toast = new Toast(context);
        View toastView = LayoutInflater.from(context).inflate(R.layout.simple_toast, null);
        if (toastView != null) {
            toastView.getBackground().setAlpha(191);
            TextView textView = (TextView) toastView.findViewById(com.bd.android.shared.R.id.text);
            textView.setText(context.getResources().getString(message));
            toast.setView(toastView);
            toast.setDuration(0);
            // A zero offset leaves the toast in its default placement.
            if (yOffset != 0) {
                toast.setGravity(80, 0, (int) (yOffset * 1.1d));
            }
            toast.show();
        }
    }
}
