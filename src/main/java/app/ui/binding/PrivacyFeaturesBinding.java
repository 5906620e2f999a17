/*
 * Binds a layout rooted at a LinearLayout that holds a subtitle plus four groups, each made of a
 * ConstraintLayout, an icon, a title and a description. bind looks up all seventeen child views by
 * id, in the order the constructor takes them. It returns a binding only when every view is found;
 * the first absent id ends the search and is reported in a NullPointerException. Callers then read
 * the public final fields, and getRoot gives them the root view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class PrivacyFeaturesBinding {
  /**
   * The view that bind received, cast to LinearLayout; it is the value getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout anonymityLayout;

  @NonNull
  public final TextView anonymityDescription;

  @NonNull
  public final ImageView anonymityIcon;

  @NonNull
  public final TextView anonymityTitle;

  @NonNull
  public final ConstraintLayout globalLayout;

  @NonNull
  public final TextView globalDescription;

  @NonNull
  public final ImageView globalIcon;

  @NonNull
  public final TextView globalTitle;

  @NonNull
  public final ConstraintLayout multiPlatformLayout;

  @NonNull
  public final TextView multiPlatformDescription;

  @NonNull
  public final ImageView multiPlatformIcon;

  @NonNull
  public final TextView multiPlatformTitle;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ConstraintLayout trafficLayout;

  @NonNull
  public final TextView trafficDescription;

  @NonNull
  public final ImageView trafficIcon;

  @NonNull
  public final TextView trafficTitle;

  /**
   * Private: instances come only from bind, after every lookup has succeeded, so no view field
   * here is null.
   */
  private PrivacyFeaturesBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout anonymityLayout, @NonNull TextView anonymityDescription,
      @NonNull ImageView anonymityIcon, @NonNull TextView anonymityTitle,
      @NonNull ConstraintLayout globalLayout, @NonNull TextView globalDescription,
      @NonNull ImageView globalIcon, @NonNull TextView globalTitle,
      @NonNull ConstraintLayout multiPlatformLayout, @NonNull TextView multiPlatformDescription,
      @NonNull ImageView multiPlatformIcon, @NonNull TextView multiPlatformTitle,
      @NonNull TextView subtitle, @NonNull ConstraintLayout trafficLayout,
      @NonNull TextView trafficDescription, @NonNull ImageView trafficIcon,
      @NonNull TextView trafficTitle) {
    this.rootView = rootView;
    this.anonymityLayout = anonymityLayout;
    this.anonymityDescription = anonymityDescription;
    this.anonymityIcon = anonymityIcon;
    this.anonymityTitle = anonymityTitle;
    this.globalLayout = globalLayout;
    this.globalDescription = globalDescription;
    this.globalIcon = globalIcon;
    this.globalTitle = globalTitle;
    this.multiPlatformLayout = multiPlatformLayout;
    this.multiPlatformDescription = multiPlatformDescription;
    this.multiPlatformIcon = multiPlatformIcon;
    this.multiPlatformTitle = multiPlatformTitle;
    this.subtitle = subtitle;
    this.trafficLayout = trafficLayout;
    this.trafficDescription = trafficDescription;
    this.trafficIcon = trafficIcon;
    this.trafficTitle = trafficTitle;
  }

  /**
   * Returns the same object that was passed to bind, since it is just the stored field.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Searches rootView's descendants for each id in turn. rootView should be the root of this
   * layout, because the final cast to LinearLayout throws ClassCastException otherwise. Calling
   * bind again on the same root yields a new binding over the same views.
   */
  @NonNull
  public static PrivacyFeaturesBinding bind(@NonNull View rootView) {
    // When the block is left early, id holds the id of the view that was not found.
    int id;
    // Each lookup sets id before searching, so a break carries out the id that failed. For
    // example, with every view present except traffic_icon, the first fifteen lookups succeed, the
    // sixteenth breaks, and the throw reports the traffic_icon resource name.
    missingId: {
      id = R.id.anonymity_constraint_layout;
      ConstraintLayout anonymityLayout = ViewBindings.findChildViewById(rootView, id);
      if (anonymityLayout == null) {
        break missingId;
      }

      id = R.id.anonymity_description;
      TextView anonymityDescription = ViewBindings.findChildViewById(rootView, id);
      if (anonymityDescription == null) {
        break missingId;
      }

      id = R.id.anonymity_icon;
      ImageView anonymityIcon = ViewBindings.findChildViewById(rootView, id);
      if (anonymityIcon == null) {
        break missingId;
      }

      id = R.id.anonymity_title;
      TextView anonymityTitle = ViewBindings.findChildViewById(rootView, id);
      if (anonymityTitle == null) {
        break missingId;
      }

      id = R.id.global_constraint_layout;
      ConstraintLayout globalLayout = ViewBindings.findChildViewById(rootView, id);
      if (globalLayout == null) {
        break missingId;
      }

      id = R.id.global_description;
      TextView globalDescription = ViewBindings.findChildViewById(rootView, id);
      if (globalDescription == null) {
        break missingId;
      }

      id = R.id.global_icon;
      ImageView globalIcon = ViewBindings.findChildViewById(rootView, id);
      if (globalIcon == null) {
        break missingId;
      }

      id = R.id.global_title;
      TextView globalTitle = ViewBindings.findChildViewById(rootView, id);
      if (globalTitle == null) {
        break missingId;
      }

      id = R.id.multi_platform_constraint_layout;
      ConstraintLayout multiPlatformLayout = ViewBindings.findChildViewById(rootView, id);
      if (multiPlatformLayout == null) {
        break missingId;
      }

      id = R.id.multi_platform_description;
      TextView multiPlatformDescription = ViewBindings.findChildViewById(rootView, id);
      if (multiPlatformDescription == null) {
        break missingId;
      }

      id = R.id.multi_platform_icon;
      ImageView multiPlatformIcon = ViewBindings.findChildViewById(rootView, id);
      if (multiPlatformIcon == null) {
        break missingId;
      }

      id = R.id.multi_platform_title;
      TextView multiPlatformTitle = ViewBindings.findChildViewById(rootView, id);
      if (multiPlatformTitle == null) {
        break missingId;
      }

      // The subtitle is checked between the multi-platform and traffic groups. Reordering these
      // blocks changes which id is reported when several views are missing, but not whether bind
      // succeeds.
      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.traffic_constraint_layout;
      ConstraintLayout trafficLayout = ViewBindings.findChildViewById(rootView, id);
      if (trafficLayout == null) {
        break missingId;
      }

      id = R.id.traffic_description;
      TextView trafficDescription = ViewBindings.findChildViewById(rootView, id);
      if (trafficDescription == null) {
        break missingId;
      }

      id = R.id.traffic_icon;
      ImageView trafficIcon = ViewBindings.findChildViewById(rootView, id);
      if (trafficIcon == null) {
        break missingId;
      }

      id = R.id.traffic_title;
      TextView trafficTitle = ViewBindings.findChildViewById(rootView, id);
      if (trafficTitle == null) {
        break missingId;
      }

      // The cast happens only after all lookups pass, so a root of the wrong type is reported as a
      // ClassCastException rather than as a missing view.
      return new PrivacyFeaturesBinding((LinearLayout) rootView, anonymityLayout,
          anonymityDescription, anonymityIcon, anonymityTitle, globalLayout, globalDescription,
          globalIcon, globalTitle, multiPlatformLayout, multiPlatformDescription, multiPlatformIcon,
          multiPlatformTitle, subtitle, trafficLayout, trafficDescription, trafficIcon,
          trafficTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, and it throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
