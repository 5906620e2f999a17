package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class FragmentAboutBinding {
  private final ConstraintLayout rootView;

  public final TextView aboutTitle;

  public final ImageView backButton;

  public final TextView copyright;

  public final View copyrightSeparator;

  public final TextView description;

  public final View descriptionSeparator;

  public final View topSeparator;

  public final TextView version;

  public final View versionSeparator;

  private FragmentAboutBinding(ConstraintLayout rootView, TextView aboutTitle,
      ImageView backButton, TextView copyright,
      View copyrightSeparator, TextView description,
      View descriptionSeparator, View topSeparator, TextView version,
      View versionSeparator) {
    this.rootView = rootView;
    this.aboutTitle = aboutTitle;
    this.backButton = backButton;
    this.copyright = copyright;
    this.copyrightSeparator = copyrightSeparator;
    this.description = description;
    this.descriptionSeparator = descriptionSeparator;
    this.topSeparator = topSeparator;
    this.version = version;
    this.versionSeparator = versionSeparator;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only the three-argument form exists, so a caller with no parent passes null and false.
   */
  public static FragmentAboutBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentAboutBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.about_title;
      TextView aboutTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTitle == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageView backButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.copyright;
      TextView copyright = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (copyright == null) {
        break missingId;
      }

      id = R.id.copyright_separator;
      // Separators are kept as plain View with no cast, so any view type with this id is accepted.
      // The text and image lookups do cast, and throw ClassCastException on a type mismatch.
      View copyrightSeparator = ViewBindings.findChildViewById(rootView, id);
      if (copyrightSeparator == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.description_separator;
      View descriptionSeparator = ViewBindings.findChildViewById(rootView, id);
      if (descriptionSeparator == null) {
        break missingId;
      }

      id = R.id.top_separator;
      View topSeparator = ViewBindings.findChildViewById(rootView, id);
      if (topSeparator == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.version_separator;
      View versionSeparator = ViewBindings.findChildViewById(rootView, id);
      if (versionSeparator == null) {
        break missingId;
      }

      return new FragmentAboutBinding((ConstraintLayout) rootView, aboutTitle, backButton,
          copyright, copyrightSeparator, description, descriptionSeparator, topSeparator, version,
          versionSeparator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
