/*
 * Gives typed access to the sphoto_activity layout, a LinearLayout root holding a camera
 * PreviewView. Inflating builds the view tree and hands it to bind, which finds the preview by ID
 * and throws, naming the missing resource, when it is absent.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bd.android.shared.R;

public final class SphotoActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final PreviewView unlockFrame;

  private SphotoActivityBinding(@NonNull LinearLayout rootView, @NonNull PreviewView unlockFrame) {
    this.rootView_ = rootView;
    this.unlockFrame = unlockFrame;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SphotoActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the root is added to parent afterwards only when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.sphoto_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SphotoActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.unlock_frame;
      PreviewView unlockFrame = ViewBindings.findChildViewById(rootView, id);
      if (unlockFrame == null) {
        break missingId;
      }

      // The root is cast to LinearLayout without a check, so binding a view whose root has another
      // type throws ClassCastException.
      return new SphotoActivityBinding((LinearLayout) rootView, unlockFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
