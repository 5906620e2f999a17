/*
 * Resolves the call-to-action text, description and icon of a card view that already exists. There
 * is no inflate, so the caller passes the card's root, and bind either returns all three views or
 * throws.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

/**
 * Binding of one included dashboard upsell card (layout upsell_card); the card view is the root.
 */
public final class UpsellCardBinding {
  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView ctaText;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView icon;

  private UpsellCardBinding(@NonNull CardView cardView, @NonNull TextView ctaText,
      @NonNull TextView description, @NonNull ImageView icon) {
    this.cardView = cardView;
    this.ctaText = ctaText;
    this.description = description;
    this.icon = icon;
  }

  @NonNull
  public CardView getRoot() {
    return cardView;
  }

  @NonNull
  public static UpsellCardBinding bind(@NonNull View rootView) {
    int id;
    // id records the id being looked up, so after a break the NullPointerException names the first
    // missing view, in the order cta_text, description, icon.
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

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // The given view becomes the root and must be a CardView, or the cast throws
      // ClassCastException.
      return new UpsellCardBinding((CardView) rootView, ctaText, description, icon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
