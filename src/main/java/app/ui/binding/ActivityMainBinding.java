/*
 * Gives typed access to the views of the main activity layout. inflate builds the view tree and
 * hands it to bind. bind looks up each required child by id and throws a NullPointerException
 * naming the first one it cannot find. A successful bind returns an instance in which every field
 * is non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class ActivityMainBinding {
  private final ConstraintLayout rootView;

  public final FragmentContainerView navContainer;

  public final Button restartAppButton;

  public final CardView updateDownloadInfoCard;

  public final LinearLayout updateDownloadInfoCardLayout;

  public final AppCompatTextView updateDownloadInfoText;

  public final ProgressBar updateDownloadProgressBar;

  private ActivityMainBinding(ConstraintLayout rootView,
      FragmentContainerView navContainer, Button restartAppButton,
      CardView updateDownloadInfoCard,
      LinearLayout updateDownloadInfoCardLayout,
      AppCompatTextView updateDownloadInfoText,
      ProgressBar updateDownloadProgressBar) {
    this.rootView = rootView;
    this.navContainer = navContainer;
    this.restartAppButton = restartAppButton;
    this.updateDownloadInfoCard = updateDownloadInfoCard;
    this.updateDownloadInfoCardLayout = updateDownloadInfoCardLayout;
    this.updateDownloadInfoText = updateDownloadInfoText;
    this.updateDownloadProgressBar = updateDownloadProgressBar;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent layout params and stays detached.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false and then adding the view by hand still gives the root the parent's layout
    // params, while leaving attachment up to the caller. If attachToParent is true and parent is
    // null, addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    int id;
    // Each step stores its id before searching. When a break leaves this block, id therefore still
    // holds the id of the first missing view for the message below. The lookups run in a fixed
    // order and stop at the first miss.
    missingId: {
      id = R.id.nav_container;
      FragmentContainerView navContainer = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
      if (navContainer == null) {
        break missingId;
      }

      id = R.id.restart_app_button;
      Button restartAppButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (restartAppButton == null) {
        break missingId;
      }

      id = R.id.update_download_info_card;
      CardView updateDownloadInfoCard = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadInfoCard == null) {
        break missingId;
      }

      id = R.id.update_download_info_card_layout;
      LinearLayout updateDownloadInfoCardLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadInfoCardLayout == null) {
        break missingId;
      }

      id = R.id.update_download_info_text;
      AppCompatTextView updateDownloadInfoText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadInfoText == null) {
        break missingId;
      }

      id = R.id.update_download_progress_bar;
      ProgressBar updateDownloadProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadProgressBar == null) {
        break missingId;
      }

      // The root itself is cast here, so bind throws ClassCastException if the layout's root is
      // not a ConstraintLayout. Each child cast above behaves the same way when a view has the
      // wrong type.
      return new ActivityMainBinding((ConstraintLayout) rootView, navContainer, restartAppButton,
          updateDownloadInfoCard, updateDownloadInfoCardLayout, updateDownloadInfoText,
          updateDownloadProgressBar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full name, in
    // package:type/entry form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
