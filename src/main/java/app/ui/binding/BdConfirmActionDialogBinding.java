/*
 * Binds the views of a confirm-action dialog: a title, a body text, and OK and cancel buttons, all
 * inside a LinearLayout root. bind looks up each child by id and throws a NullPointerException
 * naming the first one missing. The root also serves as the content container.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class BdConfirmActionDialogBinding {
  private final LinearLayout rootView;

  public final Button btnCancel;

  public final Button btnOk;

  public final TextView content;

  public final LinearLayout contentContainer;

  public final TextView titleText;

  private BdConfirmActionDialogBinding(LinearLayout rootView, Button btnCancel,
      Button btnOk, TextView content, LinearLayout contentContainer,
      TextView titleText) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.content = content;
    this.contentContainer = contentContainer;
    this.titleText = titleText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static BdConfirmActionDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static BdConfirmActionDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bd_confirm_action_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BdConfirmActionDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_ok;
      Button btnOk = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      // This id comes from a different R class than the other lookups, so the layout must use that
      // id for its body text.
      id = com.bd.android.shared.R.id.content;
      TextView content = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // The container is the root itself, so no lookup is needed; findChildViewById searches only
      // below the root and could never return it. A root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout contentContainer = (LinearLayout) rootView;

      id = R.id.titleTv;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new BdConfirmActionDialogBinding((LinearLayout) rootView, btnCancel, btnOk, content,
          contentContainer, titleText);
    }
    // Example: if btn_ok is absent, id still holds R.id.btn_ok, the message names btn_ok, and the
    // content and title lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
