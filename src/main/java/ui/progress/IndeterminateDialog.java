/*
 * Builds a themed Dialog whose only content is a wrap-content ProgressBar; create is the variant
 * without a cancel listener.
 */
package ui.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lantavia.antivirus.R;

public class IndeterminateDialog extends Dialog {

    /**
     * Private, so dialogs come only from the factory methods and always carry the progress_dialog
     * theme.
     */
    private IndeterminateDialog(Context context) {
        super(context, R.style.progress_dialog);
    }

    public static IndeterminateDialog create(Context context, CharSequence title, CharSequence message, boolean isIndeterminate, boolean isCancelable) {
        return createWithListener(context, title, message, isIndeterminate, isCancelable, null);
    }

    public static IndeterminateDialog createWithListener(Context context, CharSequence title, CharSequence message, boolean isIndeterminate, boolean isCancelable, DialogInterface.OnCancelListener onCloseListener) {
        IndeterminateDialog progressDialog = new IndeterminateDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(isCancelable);
        // create passes null here, so only createWithListener installs a cancel callback.
        progressDialog.setOnCancelListener(onCloseListener);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(isIndeterminate);

        // Wrap-content on both axes lets the dialog size itself to the bar.
        progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return progressDialog;
    }
}
