/*
 * Binds a card layout whose root is a CardView, fetching four required child views by id and
 * keeping them in final fields for callers to read. bind is the only way to build an instance. It
 * looks each id up in a fixed order and either returns a fully filled binding or throws an
 * exception naming the first view that was absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class CtaCardBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView ctaText;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final CardView container;

  /**
   * Private, so every instance comes from bind, after each child view has already been found.
   */
  private CtaCardBinding(@NonNull CardView rootView, @NonNull TextView ctaText,
      @NonNull TextView description, @NonNull ImageView icon, @NonNull TextView label,
      @NonNull CardView container) {
    this.rootView = rootView;
    this.ctaText = ctaText;
    this.description = description;
    this.icon = icon;
    this.label = label;
    this.container = container;
  }

  @NonNull
  public static CtaCardBinding bind(@NonNull View rootView) {
    // When the block is left early, id holds the id of the view that was not found.
    int id;
    // Leaving this labelled block by break skips the return and falls through to the throw below.
    // For example, if the description view is missing, id still holds R.id.description, so the
    // message names that entry.
    missingId: {
      id = R.id.cta_text;
      TextView ctaText = ViewBindings.findChildViewById(rootView, id);
      if (ctaText == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = com.bd.android.shared.R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // container is the same CardView object as rootView, exposed publicly under another name.
      CardView container = (CardView) rootView;

      return new CtaCardBinding((CardView) rootView, ctaText, description, icon, label, container);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
