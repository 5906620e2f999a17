/*
 * Builds and binds a layout rooted at a ConstraintLayout, holding three circle images, two text
 * views for a scan count and its description, and a LinearLayout. inflate creates
 * R.layout.total_scans_animation_view and hands the root to bind. bind resolves each child id in
 * turn and fails fast with a NullPointerException naming the first one absent. The root itself is
 * exposed as the public container field, because this class has no getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class TotalScansAnimationBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView filledCircle;

  @NonNull
  public final ImageView firstCircle;

  /**
   * The same object as rootView: bind casts the root once for each and passes both to the
   * constructor.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView secondCircle;

  @NonNull
  public final TextView totalScansDescription;

  @NonNull
  public final TextView totalScansNumber;

  @NonNull
  public final LinearLayout totalScansText;

  private TotalScansAnimationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView filledCircle, @NonNull ImageView firstCircle,
      @NonNull ConstraintLayout container, @NonNull ImageView secondCircle,
      @NonNull TextView totalScansDescription, @NonNull TextView totalScansNumber,
      @NonNull LinearLayout totalScansText) {
    this.rootView = rootView;
    this.filledCircle = filledCircle;
    this.firstCircle = firstCircle;
    this.container = container;
    this.secondCircle = secondCircle;
    this.totalScansDescription = totalScansDescription;
    this.totalScansNumber = totalScansNumber;
    this.totalScansText = totalScansText;
  }

  @NonNull
  public static TotalScansAnimationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that bind gets the layout's own root. parent only
    // supplies layout params, and it must be non-null when attachToParent is true, since addView
    // is then called on it.
    View root = inflater.inflate(R.layout.total_scans_animation_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TotalScansAnimationBinding bind(@NonNull View rootView) {
    // When the block is left early, id holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.filled_circle;
      ImageView filledCircle = ViewBindings.findChildViewById(rootView, id);
      if (filledCircle == null) {
        break missingId;
      }

      id = R.id.first_circle;
      ImageView firstCircle = ViewBindings.findChildViewById(rootView, id);
      if (firstCircle == null) {
        break missingId;
      }

      // The root is cast midway through the lookups. A root that is not a ConstraintLayout but
      // does contain filled_circle and first_circle therefore throws ClassCastException before
      // second_circle or any later id is checked.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.second_circle;
      ImageView secondCircle = ViewBindings.findChildViewById(rootView, id);
      if (secondCircle == null) {
        break missingId;
      }

      id = R.id.total_scans_description;
      TextView totalScansDescription = ViewBindings.findChildViewById(rootView, id);
      if (totalScansDescription == null) {
        break missingId;
      }

      id = R.id.total_scans_number;
      TextView totalScansNumber = ViewBindings.findChildViewById(rootView, id);
      if (totalScansNumber == null) {
        break missingId;
      }

      id = R.id.total_scans_text;
      LinearLayout totalScansText = ViewBindings.findChildViewById(rootView, id);
      if (totalScansText == null) {
        break missingId;
      }

      return new TotalScansAnimationBinding((ConstraintLayout) rootView, filledCircle, firstCircle,
          container, secondCircle, totalScansDescription, totalScansNumber, totalScansText);
    }
    // Reached only through a break, with id set to the last id tried. For example, a missing
    // total_scans_number leaves that id here, and the message ends with its
    // package:id/total_scans_number name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
