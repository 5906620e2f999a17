/*
 * Holds typed references to the five child views of the threat_entry row: an icon, a name and a
 * type shown for one threat, plus info and remove buttons. inflate builds the view tree unattached
 * and hands it to bind. bind looks up each child by id and either returns all five views or throws
 * a NullPointerException naming the first one it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class ThreatEntryBinding {
  private final LinearLayout rootView;

  public final ImageView infoButton;

  public final ImageView removeButton;

  public final ImageView threatIcon;

  public final TextView threatName;

  public final TextView threatType;

  private ThreatEntryBinding(LinearLayout rootView, ImageView infoButton, ImageView removeButton,
      ImageView threatIcon, TextView threatName, TextView threatType) {
    this.rootView = rootView;
    this.infoButton = infoButton;
    this.removeButton = removeButton;
    this.threatIcon = threatIcon;
    this.threatName = threatName;
    this.threatType = threatType;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ThreatEntryBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches, so the returned view is the layout's own root and not the
    // parent; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.threat_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ThreatEntryBinding bind(View rootView) {
    int id;
    // id keeps the last id tried, so after a break the error names the first absent view, checked
    // in the order info, remove, icon, name, type.
    missingId: {
      id = R.id.info_button;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.remove_button;
      ImageView removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.threat_icon;
      ImageView threatIcon = ViewBindings.findChildViewById(rootView, id);
      if (threatIcon == null) {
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

      // The root itself is cast, so a layout whose root is not a LinearLayout throws
      // ClassCastException here.
      return new ThreatEntryBinding((LinearLayout) rootView, infoButton, removeButton, threatIcon,
          threatName, threatType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
