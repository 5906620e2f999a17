/*
 * Binds the upsell overlay: app icon and name, title, description, a call-to-action button, an
 * invisible image, a close image, an inner constraint layout, a scroll view and two nested feature
 * sections. inflate builds the tree from the upsell layout. bind resolves each child by ID and,
 * for the two section containers, delegates to ProtectionFeaturesBinding.bind and
 * PrivacyFeaturesBinding.bind, so those fields hold binding objects rather than views. The first
 * missing ID ends binding with NullPointerException.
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

public final class UpsellOverlayBinding {
  private final ConstraintLayout rootView;

  public final ImageView appIcon;

  public final TextView appName;

  /**
   * Holds the nested binding built from the bms_content container, not the container View itself.
   */
  public final ProtectionFeaturesBinding bmsContent;

  public final Button ctaButton;

  public final TextView description;

  public final ImageView invisibleButton;

  /**
   * Found by ID below the root, so it is a separate object from rootView.
   */
  public final ConstraintLayout overlayConstraintLayout;

  public final ScrollView scrollView;

  public final TextView title;

  /**
   * Holds the nested binding built from the vpn_content container.
   */
  public final PrivacyFeaturesBinding vpnContent;

  public final ImageView xButton;

  private UpsellOverlayBinding(ConstraintLayout rootView, ImageView appIcon,
      TextView appName, ProtectionFeaturesBinding bmsContent,
      Button ctaButton, TextView description, ImageView invisibleButton,
      ConstraintLayout overlayConstraintLayout, ScrollView scrollView,
      TextView title, PrivacyFeaturesBinding vpnContent, ImageView xButton) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appName = appName;
    this.bmsContent = bmsContent;
    this.ctaButton = ctaButton;
    this.description = description;
    this.invisibleButton = invisibleButton;
    this.overlayConstraintLayout = overlayConstraintLayout;
    this.scrollView = scrollView;
    this.title = title;
    this.vpnContent = vpnContent;
    this.xButton = xButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static UpsellOverlayBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then added through addView only when attachToParent is true. That path
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_overlay_upsell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static UpsellOverlayBinding bind(View rootView) {
    int id;
    // id is assigned before every lookup, so a break leaves it holding the first missing ID. For
    // example, if both description and x_button are absent, the message names description.
    missingId: {
      id = R.id.app_icon;
      ImageView appIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      // Found as a plain View and handed to ProtectionFeaturesBinding.bind. Any failure raised inside that
      // call propagates unchanged and skips the lookups after it.
      id = R.id.bms_content;
      View bmsContent = ViewBindings.findChildViewById(rootView, id);
      if (bmsContent == null) {
        break missingId;
      }
      ProtectionFeaturesBinding bindingBmsContent = ProtectionFeaturesBinding.bind(bmsContent);

      id = R.id.cta_button;
      Button ctaButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.invisible_button;
      ImageView invisibleButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (invisibleButton == null) {
        break missingId;
      }

      id = R.id.overlay_constraint_layout;
      ConstraintLayout overlayConstraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (overlayConstraintLayout == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // The title ID comes from a shared library's R class rather than the app's.
      id = com.bd.android.shared.R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Bound through PrivacyFeaturesBinding.bind in the same way as bms_content. Only a missing
      // container is reported with this method's message.
      id = R.id.vpn_content;
      View vpnContent = ViewBindings.findChildViewById(rootView, id);
      if (vpnContent == null) {
        break missingId;
      }
      PrivacyFeaturesBinding bindingVpnContent = PrivacyFeaturesBinding.bind(vpnContent);

      id = R.id.x_button;
      ImageView xButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (xButton == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup and both nested binds have succeeded. A
      // non-ConstraintLayout root throws ClassCastException at this point.
      return new UpsellOverlayBinding((ConstraintLayout) rootView, appIcon, appName,
          bindingBmsContent, ctaButton, description, invisibleButton, overlayConstraintLayout,
          scrollView, title, bindingVpnContent, xButton);
    }
    // Reached only by a break, so id names the container or child whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
