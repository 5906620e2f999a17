/*
 * Binds the views of an overlay under a ConstraintLayout root: a Lottie animation, a title and
 * description, two action buttons and a close image. bind checks six children by id and throws a
 * NullPointerException naming the first one missing. The root is also exposed as overlayLayout, so
 * getRoot and overlayLayout return the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class FragmentCompleteProtectionOverlayBinding {
  private final ConstraintLayout rootView;

  public final LottieAnimationView illustration;

  public final ConstraintLayout overlayLayout;

  public final TextView promoteBmsDescription;

  public final TextView promoteBmsTitle;

  public final Button seeMoreDetailsButton;

  public final Button tryBmsButton;

  public final ImageView closeButton;

  private FragmentCompleteProtectionOverlayBinding(ConstraintLayout rootView,
      LottieAnimationView illustration, ConstraintLayout overlayLayout,
      TextView promoteBmsDescription, TextView promoteBmsTitle,
      Button seeMoreDetailsButton, Button tryBmsButton,
      ImageView closeButton) {
    this.rootView = rootView;
    this.illustration = illustration;
    this.overlayLayout = overlayLayout;
    this.promoteBmsDescription = promoteBmsDescription;
    this.promoteBmsTitle = promoteBmsTitle;
    this.seeMoreDetailsButton = seeMoreDetailsButton;
    this.tryBmsButton = tryBmsButton;
    this.closeButton = closeButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentCompleteProtectionOverlayBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_complete_protection_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentCompleteProtectionOverlayBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.illustration;
      // The cast requires the Lottie library's view here; a plain ImageView with this id would
      // throw ClassCastException.
      LottieAnimationView illustration = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
      if (illustration == null) {
        break missingId;
      }

      // The root is taken as overlayLayout with no lookup, between two lookups. This step does not
      // change id, so a later miss still reports its own id.
      ConstraintLayout overlayLayout = (ConstraintLayout) rootView;

      id = R.id.promote_bms_description;
      TextView promoteBmsDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (promoteBmsDescription == null) {
        break missingId;
      }

      id = R.id.promote_bms_title;
      TextView promoteBmsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (promoteBmsTitle == null) {
        break missingId;
      }

      id = R.id.see_more_details_button;
      Button seeMoreDetailsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (seeMoreDetailsButton == null) {
        break missingId;
      }

      // Two field names differ from their ids: tryBmsButton is bound from try_bms_cta, and
      // closeButton below from x_button. Renaming an id means editing the lookup here, not the
      // field.
      id = R.id.try_bms_cta;
      Button tryBmsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (tryBmsButton == null) {
        break missingId;
      }

      id = R.id.x_button;
      ImageView closeButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      return new FragmentCompleteProtectionOverlayBinding((ConstraintLayout) rootView, illustration,
          overlayLayout, promoteBmsDescription, promoteBmsTitle, seeMoreDetailsButton,
          tryBmsButton, closeButton);
    }
    // Example: if only x_button is missing, the five earlier lookups succeed, id ends as
    // R.id.x_button, and the message names x_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
