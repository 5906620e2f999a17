/*
 * Holds typed references to an overlay layout's two content texts, its title, call-to-action
 * button, icon and scroll view. inflate builds the view tree from the layout resource and passes
 * it to bind. bind looks up each required child and returns a filled instance, or throws naming
 * the first ID it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class BmsInstalledBinding {
  /**
   * Root of the inflated tree, returned by getRoot and set from rootView cast to ConstraintLayout
   * in bind.
   */
  private final ConstraintLayout rootView;

  public final TextView bmsInstalledContent1;

  public final TextView bmsInstalledContent2;

  public final TextView bmsInstalledTitle;

  public final Button ctaButton;

  public final ImageView icon;

  public final ScrollView scrollView;

  private BmsInstalledBinding(ConstraintLayout rootView,
      TextView bmsInstalledContent1, TextView bmsInstalledContent2,
      TextView bmsInstalledTitle, Button ctaButton, ImageView icon,
      ScrollView scrollView) {
    this.rootView = rootView;
    this.bmsInstalledContent1 = bmsInstalledContent1;
    this.bmsInstalledContent2 = bmsInstalledContent2;
    this.bmsInstalledTitle = bmsInstalledTitle;
    this.ctaButton = ctaButton;
    this.icon = icon;
    this.scrollView = scrollView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static BmsInstalledBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent forced to false, so parent only supplies layout params.
    // Attaching, when requested, is done by the explicit addView below, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_overlay_is_bms_installed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BmsInstalledBinding bind(View rootView) {
    int id;
    // Each step stores the ID in id before the lookup, so a break leaves id at the first missing
    // view. For example, if both content_1 and the title are absent, only content_1 is reported,
    // because the block exits at the first null.
    missingId: {
      id = R.id.bms_installed_content_1;
      TextView bmsInstalledContent1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bmsInstalledContent1 == null) {
        break missingId;
      }

      id = R.id.bms_installed_content_2;
      TextView bmsInstalledContent2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bmsInstalledContent2 == null) {
        break missingId;
      }

      id = R.id.bms_installed_title;
      TextView bmsInstalledTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (bmsInstalledTitle == null) {
        break missingId;
      }

      id = R.id.cta_button;
      Button ctaButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      // This ID comes from a shared library's R class rather than the app's own.
      id = com.bd.android.shared.R.id.icon;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed. A root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new BmsInstalledBinding((ConstraintLayout) rootView, bmsInstalledContent1,
          bmsInstalledContent2, bmsInstalledTitle, ctaButton, icon, scrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
