/*
 * Gives typed access to the toast_custom layout: an image, a text view and the root
 * RelativeLayout. Both inflate methods end in bind, which finds each child by ID and throws when
 * one is absent, so a binding is only returned with every field set.
 */
package com.bd.android.shared.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bd.android.shared.R;

public final class ToastCustomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView_;

  @NonNull
  public final ImageView ToastImage;

  @NonNull
  public final TextView ToastText;

  @NonNull
  public final RelativeLayout toastLayoutRoot;

  private ToastCustomBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ToastImage,
      @NonNull TextView ToastText, @NonNull RelativeLayout toastLayoutRoot) {
    this.rootView_ = rootView;
    this.ToastImage = ToastImage;
    this.ToastText = ToastText;
    this.toastLayoutRoot = toastLayoutRoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the parent only gains the root below, when
    // attachToParent is true; parent still supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.toast_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastCustomBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // naming the first missing child for the error below.
    missingId: {
      id = R.id.ToastImage;
      ImageView ToastImage = ViewBindings.findChildViewById(rootView, id);
      if (ToastImage == null) {
        break missingId;
      }

      id = R.id.ToastText;
      TextView ToastText = ViewBindings.findChildViewById(rootView, id);
      if (ToastText == null) {
        break missingId;
      }

      // The root view is itself the toast layout root, so one object fills both rootView_ and
      // toastLayoutRoot; a root of another type throws ClassCastException.
      RelativeLayout toastLayoutRoot = (RelativeLayout) rootView;

      return new ToastCustomBinding((RelativeLayout) rootView, ToastImage, ToastText,
          toastLayoutRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
