package com.bd.android.shared.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * App icons of installed packages.
 */
public class Utils {

    /**
     * The icon resource id of the installed package, or 0 when the package is not installed or
     * has no icon.
     */
    public static int getResourceId(Context context, String packageName) {
        if (context == null || packageName == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Shows the package's drawable with the given resource id; the view is left as is when the
     * drawable cannot be loaded.
     */
    public static void setAppIconToImageView(Context context, String packageName, int resourceId, ImageView imageView) {
        Drawable icon = context.getPackageManager().getDrawable(packageName, resourceId, null);
        if (icon != null) {
            imageView.setImageDrawable(icon);
        }
    }
}
