/*
 * Builds and binds a dialog layout under a BoundLayout root, showing a threat's icon, name, type
 * and description, advice text, a ScrollView, a separator and two buttons. The inflate overloads
 * inflate R.layout.threat_info_dialog and pass the result to bind. bind finds each of the eleven
 * child views by id and stops at the first absent one with a NullPointerException naming it.
 * Callers reach the views through the public fields and the root through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.BoundLayout;
import com.lantavia.antivirus.R;

public final class ThreatInfoDialogBinding {
  /**
   * The inflated root, held as a BoundLayout; bind's cast fails with ClassCastException for any
   * other root type.
   */
  @NonNull
  private final BoundLayout rootView;

  @NonNull
  public final TextView adviceText;

  @NonNull
  public final ScrollView helpContentContainer;

  @NonNull
  public final Button notNowButton;

  @NonNull
  public final Button removeButton;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView threatDescription;

  @NonNull
  public final ImageView threatIcon;

  @NonNull
  public final LinearLayout threatLayout;

  @NonNull
  public final TextView threatName;

  @NonNull
  public final TextView threatType;

  @NonNull
  public final TextView title;

  private ThreatInfoDialogBinding(@NonNull BoundLayout rootView, @NonNull TextView adviceText,
      @NonNull ScrollView helpContentContainer, @NonNull Button notNowButton,
      @NonNull Button removeButton, @NonNull View separator, @NonNull TextView threatDescription,
      @NonNull ImageView threatIcon, @NonNull LinearLayout threatLayout,
      @NonNull TextView threatName, @NonNull TextView threatType, @NonNull TextView title) {
    this.rootView = rootView;
    this.adviceText = adviceText;
    this.helpContentContainer = helpContentContainer;
    this.notNowButton = notNowButton;
    this.removeButton = removeButton;
    this.separator = separator;
    this.threatDescription = threatDescription;
    this.threatIcon = threatIcon;
    this.threatLayout = threatLayout;
    this.threatName = threatName;
    this.threatType = threatType;
    this.title = title;
  }

  @NonNull
  public BoundLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ThreatInfoDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThreatInfoDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. A parent, when given, only supplies layout params for the
    // root, and attaching is done by hand below, so bind always receives the layout's own root
    // rather than the parent that inflate would otherwise return.
    View root = inflater.inflate(R.layout.threat_info_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThreatInfoDialogBinding bind(@NonNull View rootView) {
    // When the block is left early, id holds the id of the view that was not found.
    int id;
    // If the threat_type view is absent, for example, the nine lookups before it succeed, the
    // tenth breaks with id equal to R.id.threat_type, and the throw below names that entry.
    missingId: {
      id = R.id.advice_text;
      TextView adviceText = ViewBindings.findChildViewById(rootView, id);
      if (adviceText == null) {
        break missingId;
      }

      id = R.id.help_content_container;
      ScrollView helpContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (helpContentContainer == null) {
        break missingId;
      }

      id = R.id.not_now_button;
      Button notNowButton = ViewBindings.findChildViewById(rootView, id);
      if (notNowButton == null) {
        break missingId;
      }

      id = R.id.remove_button;
      Button removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.threat_description;
      TextView threatDescription = ViewBindings.findChildViewById(rootView, id);
      if (threatDescription == null) {
        break missingId;
      }

      id = R.id.threat_icon;
      ImageView threatIcon = ViewBindings.findChildViewById(rootView, id);
      if (threatIcon == null) {
        break missingId;
      }

      id = R.id.threat_layout;
      LinearLayout threatLayout = ViewBindings.findChildViewById(rootView, id);
      if (threatLayout == null) {
        break missingId;
      }

      id = R.id.threat_name;
      TextView threatName = ViewBindings.findChildViewById(rootView, id);
      if (threatName == null) {
        break missingId;
      }

      id = R.id.threat_type;
      TextView threatType = ViewBindings.findChildViewById(rootView, id);
      if (threatType == null) {
        break missingId;
      }

      // This id comes from a different package's R class than the others, but the lookup still
      // searches the same rootView.
      id = com.bd.android.shared.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ThreatInfoDialogBinding((BoundLayout) rootView, adviceText, helpContentContainer,
          notNowButton, removeButton, separator, threatDescription, threatIcon, threatLayout,
          threatName, threatType, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
