/*
 * Looks up every view that fragment_settings needs once, at bind time, and keeps each in a public
 * final field, so callers reach it without another lookup. inflate builds the layout without
 * attaching it, adds it to the parent itself when asked, then hands the root to bind. bind casts
 * the root to ConstraintLayout, and the constructor resolves each id through find. find throws as
 * soon as one id is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

/**
 * View references for fragment_settings. bind throws if any required view is absent.
 */
public final class SettingsBinding {
  private final ConstraintLayout rootView;

  public final ImageView backButton;
  public final SwitchCompat enableStorageSwitch;
  public final SwitchCompat sendReportsSwitch;
  public final SwitchCompat uploadAppsSwitch;
  public final LinearLayout themeLayout;
  public final TextView themeDescription;
  public final LinearLayout aboutLayout;
  public final TextView aboutDescription;
  public final LinearLayout contactLayout;
  public final LinearLayout termsLayout;
  public final LinearLayout privacyLayout;
  public final LinearLayout licensesLayout;

  /**
   * Views are looked up in field order, so the exception names the first id in this list that the
   * layout lacks.
   */
  private SettingsBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
    this.backButton = find(rootView, R.id.back_button);
    this.enableStorageSwitch = find(rootView, R.id.enable_storage_switch);
    this.sendReportsSwitch = find(rootView, R.id.send_reports_switch);
    this.uploadAppsSwitch = find(rootView, R.id.upload_apps_switch);
    this.themeLayout = find(rootView, R.id.theme_layout);
    this.themeDescription = find(rootView, R.id.theme_description);
    this.aboutLayout = find(rootView, R.id.about_layout);
    this.aboutDescription = find(rootView, R.id.about_description);
    this.contactLayout = find(rootView, R.id.contact_layout);
    this.termsLayout = find(rootView, R.id.terms_layout);
    this.privacyLayout = find(rootView, R.id.privacy_layout);
    this.licensesLayout = find(rootView, R.id.licenses_layout);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(View rootView, int id) {
    View view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      // getResourceName gives the full name in package:type/entry form, for example ending in
      // id/back_button, so the message says which view is absent.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return (T) view;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated with the parent's layout params but not attached. When attachToParent
    // is true it is added here instead, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SettingsBinding bind(View rootView) {
    // Throws ClassCastException when the root is not a ConstraintLayout, before any child view is
    // looked up.
    return new SettingsBinding((ConstraintLayout) rootView);
  }
}
