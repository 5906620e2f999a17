/*
 * Holds references to the onboarding screen's views: the agreement row with its checkbox and its
 * terms and privacy texts, the protection button, logo, title, item list and scroll view. inflate
 * creates the tree from the onboarding layout and passes it to bind. bind resolves nine children
 * by ID and treats the root itself as the content layout. It either returns a full instance or
 * throws NullPointerException naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.lantavia.antivirus.R;

public final class OnboardingBinding {
  /**
   * Same object as contentLayout; bind fills both from the one cast root.
   */
  private final ConstraintLayout rootView;

  public final LinearLayout agreementLayout;

  public final AppCompatButton enableProtectionButton;

  public final LinearLayout linearItems;

  public final ImageView logo;

  /**
   * This is not a child lookup but the root view itself, so it never triggers the missing-ID path.
   */
  public final ConstraintLayout contentLayout;

  public final TextView onboardingTitle;

  public final TextView privacyPolicyText;

  public final ScrollView scrollView;

  public final CheckBox termsAgreementCheckbox;

  public final TextView termsOfUseText;

  private OnboardingBinding(ConstraintLayout rootView,
      LinearLayout agreementLayout, AppCompatButton enableProtectionButton,
      LinearLayout linearItems, ImageView logo,
      ConstraintLayout contentLayout, TextView onboardingTitle,
      TextView privacyPolicyText, ScrollView scrollView,
      CheckBox termsAgreementCheckbox, TextView termsOfUseText) {
    this.rootView = rootView;
    this.agreementLayout = agreementLayout;
    this.enableProtectionButton = enableProtectionButton;
    this.linearItems = linearItems;
    this.logo = logo;
    this.contentLayout = contentLayout;
    this.onboardingTitle = onboardingTitle;
    this.privacyPolicyText = privacyPolicyText;
    this.scrollView = scrollView;
    this.termsAgreementCheckbox = termsAgreementCheckbox;
    this.termsOfUseText = termsOfUseText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static OnboardingBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. Attachment, if asked for, happens through addView, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static OnboardingBinding bind(View rootView) {
    int id;
    // id is updated before each lookup, so breaking out of this block leaves it at the ID of the
    // first view that came back null. Views after that one are not checked.
    missingId: {
      id = R.id.agreement_layout;
      LinearLayout agreementLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (agreementLayout == null) {
        break missingId;
      }

      id = R.id.enable_protection_button;
      AppCompatButton enableProtectionButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
      if (enableProtectionButton == null) {
        break missingId;
      }

      id = R.id.linear_items;
      LinearLayout linearItems = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearItems == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root cast sits between the logo and title lookups. A root that is not a
      // ConstraintLayout therefore fails with ClassCastException after four successful lookups and
      // before the remaining five.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.onboarding_title;
      TextView onboardingTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (onboardingTitle == null) {
        break missingId;
      }

      id = R.id.privacy_policy_text;
      TextView privacyPolicyText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyText == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.terms_agreement_checkbox;
      CheckBox termsAgreementCheckbox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (termsAgreementCheckbox == null) {
        break missingId;
      }

      id = R.id.terms_of_use_text;
      TextView termsOfUseText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (termsOfUseText == null) {
        break missingId;
      }

      // contentLayout is passed twice, once as rootView and once for the contentLayout field.
      return new OnboardingBinding(contentLayout, agreementLayout,
          enableProtectionButton, linearItems, logo, contentLayout, onboardingTitle,
          privacyPolicyText, scrollView, termsAgreementCheckbox, termsOfUseText);
    }
    // Reached only through a break, so id here always names a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
