/*
 * Binds a layout that holds a single background image inside a ConstraintLayout root, and exposes
 * that root as backgroundLayout. Only the three-argument inflate is offered and there is no
 * getRoot, so callers reach the root through backgroundLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class EnableStorageAnimationViewBinding {
  private final ConstraintLayout rootView;

  public final ImageView background;

  public final ConstraintLayout backgroundLayout;

  private EnableStorageAnimationViewBinding(ConstraintLayout rootView,
      ImageView background, ConstraintLayout backgroundLayout) {
    this.rootView = rootView;
    this.background = background;
    this.backgroundLayout = backgroundLayout;
  }

  public static EnableStorageAnimationViewBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.enable_storage_animation_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static EnableStorageAnimationViewBinding bind(View rootView) {
    int id;
    missingId: {
      // Unlike the other lookups in these bindings, id is set only on the failure path, which is
      // the only path that reads it.
      ImageView background = (ImageView) ViewBindings.findChildViewById(rootView, R.id.background);
      if (background == null) {
        id = R.id.background;
        break missingId;
      }

      // The root becomes backgroundLayout without any lookup; a root of any other type throws
      // ClassCastException.
      ConstraintLayout backgroundLayout = (ConstraintLayout) rootView;

      return new EnableStorageAnimationViewBinding((ConstraintLayout) rootView, background,
          backgroundLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
