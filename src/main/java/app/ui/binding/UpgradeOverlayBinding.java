/*
 * Collects the upgrade overlay's views: a benefits layout, five upgrade texts, an animation view,
 * an install button, offer and time-left texts, a title, a close image and a nested scroll view.
 * inflate produces the view tree from the upgrade overlay layout, and bind resolves thirteen
 * children by ID, using the root itself as the overlay layout. A missing child stops binding at
 * that point and raises NullPointerException carrying that child's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class UpgradeOverlayBinding {
  /**
   * Shares its object with overlayLayout, because bind passes the cast root for both.
   */
  private final ConstraintLayout rootView;

  public final ConstraintLayout bmsBenefitsLayout;

  /**
   * LottieAnimationView from the Lottie library. The cast in bind requires the layout to declare
   * this type or a subclass of it.
   */
  public final LottieAnimationView bmsIllustration;

  public final Button installBmsButton;

  public final TextView offerInfo;

  /**
   * A NestedScrollView, unlike the framework ScrollView held by the other overlay bindings. The
   * cast in bind enforces this type.
   */
  public final NestedScrollView overlayScrollView;

  public final TextView timeLeftToUpgrade;

  public final TextView title;

  public final TextView upgradeBmsAntiTheft;

  public final TextView upgradeBmsBrowsing;

  public final TextView upgradeBmsData;

  public final TextView upgradeBmsMain;

  public final ConstraintLayout overlayLayout;

  public final TextView upgradeBmsScam;

  public final ImageView xButton;

  private UpgradeOverlayBinding(ConstraintLayout rootView,
      ConstraintLayout bmsBenefitsLayout, LottieAnimationView bmsIllustration,
      Button installBmsButton, TextView offerInfo,
      NestedScrollView overlayScrollView, TextView timeLeftToUpgrade,
      TextView title, TextView upgradeBmsAntiTheft,
      TextView upgradeBmsBrowsing, TextView upgradeBmsData,
      TextView upgradeBmsMain, ConstraintLayout overlayLayout,
      TextView upgradeBmsScam, ImageView xButton) {
    this.rootView = rootView;
    this.bmsBenefitsLayout = bmsBenefitsLayout;
    this.bmsIllustration = bmsIllustration;
    this.installBmsButton = installBmsButton;
    this.offerInfo = offerInfo;
    this.overlayScrollView = overlayScrollView;
    this.timeLeftToUpgrade = timeLeftToUpgrade;
    this.title = title;
    this.upgradeBmsAntiTheft = upgradeBmsAntiTheft;
    this.upgradeBmsBrowsing = upgradeBmsBrowsing;
    this.upgradeBmsData = upgradeBmsData;
    this.upgradeBmsMain = upgradeBmsMain;
    this.overlayLayout = overlayLayout;
    this.upgradeBmsScam = upgradeBmsScam;
    this.xButton = xButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static UpgradeOverlayBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false, then added by hand when requested. Passing true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_overlay_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static UpgradeOverlayBinding bind(View rootView) {
    int id;
    // Lookups run in field order with id set first, so the exception names only the first null
    // result. For instance, with both offer_info and x_button absent, the message names
    // offer_info.
    missingId: {
      id = R.id.bms_benefits_layout;
      ConstraintLayout bmsBenefitsLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (bmsBenefitsLayout == null) {
        break missingId;
      }

      id = R.id.bms_illustration;
      LottieAnimationView bmsIllustration = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
      if (bmsIllustration == null) {
        break missingId;
      }

      id = R.id.install_bms_button;
      Button installBmsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (installBmsButton == null) {
        break missingId;
      }

      id = R.id.offer_info;
      TextView offerInfo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (offerInfo == null) {
        break missingId;
      }

      id = R.id.overlay_scrollview;
      NestedScrollView overlayScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (overlayScrollView == null) {
        break missingId;
      }

      id = R.id.time_left_to_upgrade;
      TextView timeLeftToUpgrade = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (timeLeftToUpgrade == null) {
        break missingId;
      }

      // The title ID comes from a shared library's R class, not the app's.
      id = com.bd.android.shared.R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.upgrade_bms_anti_theft;
      TextView upgradeBmsAntiTheft = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (upgradeBmsAntiTheft == null) {
        break missingId;
      }

      id = R.id.upgrade_bms_browsing;
      TextView upgradeBmsBrowsing = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (upgradeBmsBrowsing == null) {
        break missingId;
      }

      id = R.id.upgrade_bms_data;
      TextView upgradeBmsData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (upgradeBmsData == null) {
        break missingId;
      }

      id = R.id.upgrade_bms_main;
      TextView upgradeBmsMain = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (upgradeBmsMain == null) {
        break missingId;
      }

      // The root is cast after eleven lookups. A non-ConstraintLayout root throws
      // ClassCastException here, which skips the scam and close-button lookups.
      ConstraintLayout overlayLayout = (ConstraintLayout) rootView;

      id = R.id.upgrade_bms_scam;
      TextView upgradeBmsScam = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (upgradeBmsScam == null) {
        break missingId;
      }

      id = R.id.x_button;
      ImageView xButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (xButton == null) {
        break missingId;
      }

      // overlayLayout fills both the root and the overlayLayout field.
      return new UpgradeOverlayBinding(overlayLayout, bmsBenefitsLayout,
          bmsIllustration, installBmsButton, offerInfo, overlayScrollView, timeLeftToUpgrade, title,
          upgradeBmsAntiTheft, upgradeBmsBrowsing, upgradeBmsData, upgradeBmsMain, overlayLayout,
          upgradeBmsScam, xButton);
    }
    // getResourceName turns the int ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
