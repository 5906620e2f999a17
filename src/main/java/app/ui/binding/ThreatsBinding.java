/*
 * Binds the threats screen, which has a back button and the RecyclerView listing threats inside a
 * LinearLayout root. inflate builds the layout unattached, optionally adds it to the parent, and
 * passes it to bind. bind resolves each child by id and throws a NullPointerException carrying the
 * resource name of the first one absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class ThreatsBinding {
  private final LinearLayout rootView;

  public final ImageView backButton;

  public final RecyclerView threatsRecyclerView;

  private ThreatsBinding(LinearLayout rootView, ImageView backButton,
      RecyclerView threatsRecyclerView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.threatsRecyclerView = threatsRecyclerView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ThreatsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.threats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ThreatsBinding bind(View rootView) {
    int id;
    // The back button is checked before the list, so when both are absent the error names
    // back_button.
    missingId: {
      id = R.id.back_button;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.threats_recycler_view;
      RecyclerView threatsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (threatsRecyclerView == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the threats layout's root is not a
      // LinearLayout.
      return new ThreatsBinding((LinearLayout) rootView, backButton, threatsRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
