/*
 * Holds the views of a rate-us card for a data-bound layout, along with the view model and click
 * handler that a subclass reads when it binds. The constructor takes views that were already found
 * and passes the binding component, root and observed-field count on to ViewDataBinding.
 * RateUsBindingImpl supplies the views and sets the two protected fields.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.ui.handler.ViewClickHandler;
import app.ui.viewmodel.RateUsViewModel;

public abstract class AbstractRateUsBinding extends ViewDataBinding {
  public final CardView rateUsCard;

  public final ConstraintLayout rateUsConstraintLayout;

  public final ImageView rateUsIcon;

  public final Button primaryButton;

  public final Button secondaryButton;

  public final TextView messageText;

  /**
   * Both fields stay null until a subclass setter assigns them, so any code that reads them must
   * handle null.
   */
  protected RateUsViewModel viewModel;

  protected ViewClickHandler clickHandler;

  protected AbstractRateUsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView rateUsCard, ConstraintLayout rateUsConstraintLayout, ImageView rateUsIcon,
      Button primaryButton, Button secondaryButton, TextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rateUsCard = rateUsCard;
    this.rateUsConstraintLayout = rateUsConstraintLayout;
    this.rateUsIcon = rateUsIcon;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.messageText = messageText;
  }
}
