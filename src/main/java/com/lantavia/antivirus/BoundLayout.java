package com.lantavia.antivirus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical root of the app's dialog layouts (stop scan, threat info).
 */
public class BoundLayout extends LinearLayout {
    public BoundLayout(Context context) {
        super(context);
    }

    public BoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
