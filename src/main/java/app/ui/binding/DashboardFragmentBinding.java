/*
 * Holds typed references to the views of the dashboard layout, so a fragment can reach them
 * without repeated lookups, and holds the ScanViewModel that the layout's binding expressions
 * read. A concrete subclass implements setViewModel and passes every view into the protected
 * constructor, which stores each one in a public final field. Callers get an instance through the
 * static inflate methods, which inflate R.layout.fragment_dashboard through
 * ViewDataBinding.inflateInternal, and then pass it a ScanViewModel through setViewModel.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.lantavia.android.common.scanner.ui.RotatingBackgroundImageView;
import com.lantavia.antivirus.R;
import com.lantavia.antivirus.dashboard.BigCircleAnimationView;
import com.lantavia.antivirus.dashboard.EnabledStorageAnimationView;
import com.lantavia.antivirus.dashboard.ScanViewModel;
import com.lantavia.antivirus.dashboard.TotalScansAnimationView;

/**
 * Declared abstract because the work of linking views to model values belongs to a subclass. This
 * type only exposes the views and the model slot.
 */
public abstract class DashboardFragmentBinding extends ViewDataBinding {

    public final ImageView statusIcon;

    public final BigCircleAnimationView bigCircleAnimation;

    public final RotatingBackgroundImageView backgroundImage;

    public final ConstraintLayout mainContainer;

    public final TextView statusText;

    /**
     * This is the binding of an included layout, not a plain view, so the card's own views are
     * reached through this object's fields.
     */
    public final CtaCardBinding upgradeCardSlot;

    public final AppCompatButton scanButton;

    public final AppCompatButton secondaryButton;

    public final CardView summaryCard;

    public final FrameLayout contentFrame;

    /**
     * Three fields share the UpsellCardBinding type, so the same card layout appears three times,
     * each with its own set of views.
     */
    public final UpsellCardBinding includedSection;

    public final LinearLayoutCompat cleanSection;

    public final UpsellCardBinding secondSection;

    public final UpsellCardBinding thirdSection;

    public final ConstraintLayout scanStatesInfoLayout;

    public final ImageView menuIcon;

    public final LottieAnimationView lottieAnimation;

    public final TextView freeScanStatus;

    public final ImageView scanButtonShadow;

    public final TextView freeTextIcon;

    public final LinearLayoutCompat storageSection;

    public final Space spacer;

    public final TextView threatsText;

    public final SwitchCompat realtimeSwitch;

    public final LinearLayoutCompat scanProgressSection;

    public final ImageView storageIcon;

    public final EnabledStorageAnimationView storageAnimation;

    public final ImageView badgeIcon;

    public final TextView filesScannedText;

    public final TotalScansAnimationView totalScansAnimation;

    public final TextView durationText;

    public final TextView safeTitleText;

    public final TextView storageText;

    public final TextView bottomText;

    public final TextView versionText;

    /**
     * Protected so that the subclass's setViewModel can store the model here. getViewModel reads
     * it back, and it stays null until subclass code assigns it.
     */
    protected ScanViewModel viewModel;

    /**
     * The parameter order differs from the order in which the fields are declared, so callers must
     * match arguments by name and not by the field list. Many arguments share a type such as
     * TextView or ImageView, so two swapped arguments would still compile and bind the wrong
     * views.
     */
    protected DashboardFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView statusText,
                                       ImageView statusIcon, BigCircleAnimationView bigCircleAnimation, ImageView menuIcon,
                                       LinearLayoutCompat cleanSection, TextView freeScanStatus, CardView summaryCard,
                                       SwitchCompat realtimeSwitch, UpsellCardBinding includedSection, TextView freeTextIcon,
                                       TextView threatsText, TextView filesScannedText, TextView durationText,
                                       ConstraintLayout mainContainer, FrameLayout contentFrame, TextView safeTitleText,
                                       AppCompatButton scanButton, ImageView scanButtonShadow, Space spacer,
                                       LinearLayoutCompat storageSection, ImageView storageIcon, TextView storageText,
                                       RotatingBackgroundImageView backgroundImage, LinearLayoutCompat scanProgressSection,
                                       ConstraintLayout scanStatesInfoLayout, TextView bottomText, UpsellCardBinding secondSection,
                                       AppCompatButton secondaryButton, ImageView badgeIcon, LottieAnimationView lottieAnimation,
                                       EnabledStorageAnimationView storageAnimation, UpsellCardBinding thirdSection,
                                       TotalScansAnimationView totalScansAnimation, CtaCardBinding upgradeCardSlot,
                                       TextView versionText) {
        // The base class keeps the root view and the binding component, and sizes its tracking of
        // observed sources from _localFieldCount.
        super(_bindingComponent, _root, _localFieldCount);
        this.statusText = statusText;
        this.statusIcon = statusIcon;
        this.bigCircleAnimation = bigCircleAnimation;
        this.menuIcon = menuIcon;
        this.cleanSection = cleanSection;
        this.freeScanStatus = freeScanStatus;
        this.summaryCard = summaryCard;
        this.realtimeSwitch = realtimeSwitch;
        this.includedSection = includedSection;
        this.freeTextIcon = freeTextIcon;
        this.threatsText = threatsText;
        this.filesScannedText = filesScannedText;
        this.durationText = durationText;
        this.mainContainer = mainContainer;
        this.contentFrame = contentFrame;
        this.safeTitleText = safeTitleText;
        this.scanButton = scanButton;
        this.scanButtonShadow = scanButtonShadow;
        this.spacer = spacer;
        this.storageSection = storageSection;
        this.storageIcon = storageIcon;
        this.storageText = storageText;
        this.backgroundImage = backgroundImage;
        this.scanProgressSection = scanProgressSection;
        this.scanStatesInfoLayout = scanStatesInfoLayout;
        this.bottomText = bottomText;
        this.secondSection = secondSection;
        this.secondaryButton = secondaryButton;
        this.badgeIcon = badgeIcon;
        this.lottieAnimation = lottieAnimation;
        this.storageAnimation = storageAnimation;
        this.thirdSection = thirdSection;
        this.totalScansAnimation = totalScansAnimation;
        this.upgradeCardSlot = upgradeCardSlot;
        this.versionText = versionText;
    }

    /**
     * Left to the subclass, which decides how a new model is stored and how the layout responds to
     * it.
     */
    public abstract void setViewModel(ScanViewModel viewModel);

    public ScanViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Uses the default binding component that DataBindingUtil holds for the whole process. This is
     * null unless the app has set one.
     */
    public static DashboardFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * A deprecated overload that lets a caller supply its own binding component in place of the
     * default one.
     */
    @Deprecated
    public static DashboardFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent, Object component) {
        // inflateInternal inflates the layout with the given inflater and adds its root to parent
        // only when attachToParent is true. Its generic return is checked against this type on
        // return, so the layout id must map to a subclass of this binding.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_dashboard,
                parent, attachToParent, component);
    }
}
