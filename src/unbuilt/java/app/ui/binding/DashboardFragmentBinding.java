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
 * Binding for the fragment_dashboard layout that holds a final reference to each view with an id.
 * A concrete subclass implements setViewModel and copies model values into these views.
 */
public abstract class DashboardFragmentBinding extends ViewDataBinding {

    public final ImageView badgeIcon;

    public final BigCircleAnimationView bigCircleAnimation;

    public final RotatingBackgroundImageView backgroundImage;

    public final ConstraintLayout bottomContainer;

    public final TextView bottomText;

    /**
     * This and the UpsellCardBinding fields are bindings for nested layouts, not views, so their
     * views are reached through them.
     */
    public final CtaCardBinding bannerSection;

    public final AppCompatButton actionButton;

    public final AppCompatButton secondaryButton;

    public final CardView summaryCard;

    public final FrameLayout contentFrame;

    public final UpsellCardBinding includedSection;

    public final LinearLayoutCompat scanProgressSection;

    public final UpsellCardBinding secondSection;

    public final UpsellCardBinding thirdSection;

    public final ConstraintLayout mainContainer;

    public final ImageView menuIcon;

    public final LottieAnimationView lottieAnimation;

    public final TextView scanStatusText;

    public final ImageView shieldIcon;

    public final TextView statusText;

    public final LinearLayoutCompat statusLayout;

    public final Space spacer;

    public final TextView footerText;

    public final SwitchCompat realtimeSwitch;

    public final LinearLayoutCompat storageSection;

    public final ImageView storageIcon;

    public final EnabledStorageAnimationView storageAnimation;

    public final ImageView statusIcon;

    public final TextView storageText;

    public final TotalScansAnimationView totalScansAnimation;

    public final TextView lastScanText;

    public final TextView threatsText;

    public final TextView filesScannedText;

    public final TextView durationText;

    public final TextView versionText;

    /**
     * Stays null until setViewModel is called, so code that reads it earlier must handle null.
     */
    protected ScanViewModel viewModel;

    /**
     * Arguments are taken by position, in an order that differs from the field declarations. Many
     * share a type, such as fourteen TextViews, so swapping two of them still compiles but wires
     * each field to the wrong view.
     */
    protected DashboardFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView bottomText,
                                       ImageView badgeIcon, BigCircleAnimationView bigCircleAnimation, ImageView menuIcon,
                                       LinearLayoutCompat scanProgressSection, TextView scanStatusText, CardView summaryCard,
                                       SwitchCompat realtimeSwitch, UpsellCardBinding includedSection, TextView statusText,
                                       TextView footerText, TextView storageText, TextView lastScanText,
                                       ConstraintLayout bottomContainer, FrameLayout contentFrame, TextView threatsText,
                                       AppCompatButton actionButton, ImageView shieldIcon, Space spacer,
                                       LinearLayoutCompat statusLayout, ImageView storageIcon, TextView filesScannedText,
                                       RotatingBackgroundImageView backgroundImage, LinearLayoutCompat storageSection,
                                       ConstraintLayout mainContainer, TextView durationText, UpsellCardBinding secondSection,
                                       AppCompatButton secondaryButton, ImageView statusIcon, LottieAnimationView lottieAnimation,
                                       EnabledStorageAnimationView storageAnimation, UpsellCardBinding thirdSection,
                                       TotalScansAnimationView totalScansAnimation, CtaCardBinding bannerSection,
                                       TextView versionText) {
        // Java requires this call first; the count tells the base class how many observable fields
        // it tracks.
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomText = bottomText;
        this.badgeIcon = badgeIcon;
        this.bigCircleAnimation = bigCircleAnimation;
        this.menuIcon = menuIcon;
        this.scanProgressSection = scanProgressSection;
        this.scanStatusText = scanStatusText;
        this.summaryCard = summaryCard;
        this.realtimeSwitch = realtimeSwitch;
        this.includedSection = includedSection;
        this.statusText = statusText;
        this.footerText = footerText;
        this.storageText = storageText;
        this.lastScanText = lastScanText;
        this.bottomContainer = bottomContainer;
        this.contentFrame = contentFrame;
        this.threatsText = threatsText;
        this.actionButton = actionButton;
        this.shieldIcon = shieldIcon;
        this.spacer = spacer;
        this.statusLayout = statusLayout;
        this.storageIcon = storageIcon;
        this.filesScannedText = filesScannedText;
        this.backgroundImage = backgroundImage;
        this.storageSection = storageSection;
        this.mainContainer = mainContainer;
        this.durationText = durationText;
        this.secondSection = secondSection;
        this.secondaryButton = secondaryButton;
        this.statusIcon = statusIcon;
        this.lottieAnimation = lottieAnimation;
        this.storageAnimation = storageAnimation;
        this.thirdSection = thirdSection;
        this.totalScansAnimation = totalScansAnimation;
        this.bannerSection = bannerSection;
        this.versionText = versionText;
    }

    /**
     * Implementations bind the given model into the views; passing null leaves the views without a
     * model source.
     */
    public abstract void setViewModel(ScanViewModel viewModel);

    /**
     * Uses DataBindingUtil's process-wide default component. With attachToParent true the root
     * view is added to parent, so parent must then be non-null.
     */
    public static DashboardFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Kept for callers that pass their own binding component; new code should use the
     * three-argument overload.
     */
    @Deprecated
    public static DashboardFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent, Object component) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_dashboard,
                parent, attachToParent, component);
    }
}
