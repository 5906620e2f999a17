/*
 * Binds a protection-features panel under a LinearLayout root: a subtitle and three feature
 * blocks, each a ConstraintLayout with an icon, a title and a description. There is no inflate;
 * callers pass an already inflated view to bind. bind looks up all thirteen children by id in a
 * fixed order and throws a NullPointerException naming the first one missing. A returned instance
 * holds every field non-null, and getRoot gives the root cast to LinearLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class ProtectionFeaturesBinding {
  private final LinearLayout rootView;

  public final ConstraintLayout browsingProtectionLayout;

  public final TextView browsingProtectionDescription;

  public final ImageView browsingProtectionIcon;

  public final TextView browsingProtectionTitle;

  public final ConstraintLayout innovativeSecurityLayout;

  public final TextView innovativeSecurityDescription;

  public final ImageView innovativeSecurityIcon;

  public final TextView innovativeSecurityTitle;

  public final ConstraintLayout scamProtectionLayout;

  public final TextView scamProtectionDescription;

  public final ImageView scamProtectionIcon;

  public final TextView scamProtectionTitle;

  public final TextView subtitle;

  /**
   * Only bind calls this constructor, and only after every lookup has returned non-null.
   */
  private ProtectionFeaturesBinding(LinearLayout rootView,
      ConstraintLayout browsingProtectionLayout,
      TextView browsingProtectionDescription, ImageView browsingProtectionIcon,
      TextView browsingProtectionTitle,
      ConstraintLayout innovativeSecurityLayout,
      TextView innovativeSecurityDescription, ImageView innovativeSecurityIcon,
      TextView innovativeSecurityTitle,
      ConstraintLayout scamProtectionLayout,
      TextView scamProtectionDescription, ImageView scamProtectionIcon,
      TextView scamProtectionTitle, TextView subtitle) {
    this.rootView = rootView;
    this.browsingProtectionLayout = browsingProtectionLayout;
    this.browsingProtectionDescription = browsingProtectionDescription;
    this.browsingProtectionIcon = browsingProtectionIcon;
    this.browsingProtectionTitle = browsingProtectionTitle;
    this.innovativeSecurityLayout = innovativeSecurityLayout;
    this.innovativeSecurityDescription = innovativeSecurityDescription;
    this.innovativeSecurityIcon = innovativeSecurityIcon;
    this.innovativeSecurityTitle = innovativeSecurityTitle;
    this.scamProtectionLayout = scamProtectionLayout;
    this.scamProtectionDescription = scamProtectionDescription;
    this.scamProtectionIcon = scamProtectionIcon;
    this.scamProtectionTitle = scamProtectionTitle;
    this.subtitle = subtitle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Every lookup searches below rootView, so the caller must pass the panel's root itself rather
   * than a view inside it.
   */
  public static ProtectionFeaturesBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.browsing_protection_constraint_layout;
      // findChildViewById searches the whole subtree under each child of the root, so this lookup
      // and every later one can match a view anywhere in the panel. Nothing checks that an icon or
      // title sits inside its own block.
      ConstraintLayout browsingProtectionLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (browsingProtectionLayout == null) {
        break missingId;
      }

      id = R.id.browsing_protection_description;
      TextView browsingProtectionDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (browsingProtectionDescription == null) {
        break missingId;
      }

      id = R.id.browsing_protection_icon;
      ImageView browsingProtectionIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (browsingProtectionIcon == null) {
        break missingId;
      }

      id = R.id.browsing_protection_title;
      TextView browsingProtectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (browsingProtectionTitle == null) {
        break missingId;
      }

      // Each block is checked in the order layout, description, icon, title. If a block's layout
      // and icon are both missing, the message names the layout.
      id = R.id.innovative_security_constraint_layout;
      ConstraintLayout innovativeSecurityLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (innovativeSecurityLayout == null) {
        break missingId;
      }

      id = R.id.innovative_security_description;
      TextView innovativeSecurityDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (innovativeSecurityDescription == null) {
        break missingId;
      }

      id = R.id.innovative_security_icon;
      ImageView innovativeSecurityIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (innovativeSecurityIcon == null) {
        break missingId;
      }

      id = R.id.innovative_security_title;
      TextView innovativeSecurityTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (innovativeSecurityTitle == null) {
        break missingId;
      }

      // The layout ids end in _constraint_layout, while the fields drop that suffix, so search by
      // id when renaming.
      id = R.id.scam_protection_constraint_layout;
      ConstraintLayout scamProtectionLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (scamProtectionLayout == null) {
        break missingId;
      }

      id = R.id.scam_protection_description;
      TextView scamProtectionDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scamProtectionDescription == null) {
        break missingId;
      }

      id = R.id.scam_protection_icon;
      ImageView scamProtectionIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (scamProtectionIcon == null) {
        break missingId;
      }

      id = R.id.scam_protection_title;
      TextView scamProtectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (scamProtectionTitle == null) {
        break missingId;
      }

      // The subtitle is checked last, so it is reported only when all twelve feature views are
      // present.
      id = R.id.subtitle;
      TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The root cast happens only after every lookup passes. A root of the wrong type with all
      // children present therefore throws ClassCastException, not NullPointerException.
      return new ProtectionFeaturesBinding((LinearLayout) rootView, browsingProtectionLayout,
          browsingProtectionDescription, browsingProtectionIcon, browsingProtectionTitle,
          innovativeSecurityLayout, innovativeSecurityDescription, innovativeSecurityIcon,
          innovativeSecurityTitle, scamProtectionLayout, scamProtectionDescription,
          scamProtectionIcon, scamProtectionTitle, subtitle);
    }
    // Example: if scam_protection_icon is missing, the ten earlier lookups succeed, id ends as
    // R.id.scam_protection_icon, and the message names that id. scam_protection_title and subtitle
    // are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
