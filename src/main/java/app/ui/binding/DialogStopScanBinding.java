/*
 * Binds the two buttons of a stop-scan dialog whose root is a BoundLayout. bind requires both
 * buttons and throws a NullPointerException naming the first one it cannot find. On success,
 * getRoot returns the root cast to BoundLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.BoundLayout;
import com.lantavia.antivirus.R;

public final class DialogStopScanBinding {
  private final BoundLayout rootView;

  public final Button negativeButton;

  public final Button positiveButton;

  private DialogStopScanBinding(BoundLayout rootView, Button negativeButton,
      Button positiveButton) {
    this.rootView = rootView;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
  }

  public BoundLayout getRoot() {
    return rootView;
  }

  public static DialogStopScanBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach, so layout params still come from parent. The view is added
   * here only when attachToParent is true, and that case needs a non-null parent.
   */
  public static DialogStopScanBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_stop_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogStopScanBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.stop_scan_negative_button;
      Button negativeButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.stop_scan_positive_button;
      Button positiveButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the inflated root is not a BoundLayout.
      return new DialogStopScanBinding((BoundLayout) rootView, negativeButton, positiveButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
