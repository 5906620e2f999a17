package app.ui.adapter;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Setters the bindings call for bound view attributes.
 */
public final class BindingAdapters {
    private BindingAdapters() {
    }

    /**
     * Sets the text only when it differs from the one shown.
     */
    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }
}
