/*
 * Fills four observable fields with the card's strings and icon, hands them and itself to the
 * binding, and routes each button tap to the parent fragment. Each tap reports its choice first
 * and then the dismissal, so the listener learns which answer ended the card before it removes it.
 */
package app.ui.viewmodel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;

import com.lantavia.antivirus.R;

import app.ui.binding.RateUsBindingImpl;
import app.ui.handler.ViewClickHandler;
import feedback.RateUsPrompt;

/**
 * The rate-us card on the dashboard. It asks for a store rating and offers the companion security
 * app; either answer goes to the hosting fragment (a RateUsPrompt.Listener), which keeps it and
 * then removes the card.
 */
public class RateUsViewModel extends Fragment implements ViewClickHandler {
    /**
     * Set once in onCreateView from string resources; the binding reads them after setViewModel.
     */
    public final ObservableField<String> primaryText = new ObservableField<>();
    public final ObservableField<String> secondaryText = new ObservableField<>();
    public final ObservableField<String> message = new ObservableField<>();
    /**
     * Holds a drawable resource id, not a drawable.
     */
    public final ObservableField<Integer> iconRes = new ObservableField<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RateUsBindingImpl binding = new RateUsBindingImpl(null,
                inflater.inflate(R.layout.card_rate_us, container, false));
        message.set(getString(R.string.rate_us_message));
        primaryText.set(getString(R.string.rate_us_rate));
        secondaryText.set(getString(R.string.rate_us_extra_security));
        iconRes.set(R.drawable.ic_rate_us);
        binding.setViewModel(this);
        binding.setClickHandler(this);
        return binding.getRoot();
    }

    @Override
    public void onPositiveClick() {
        RateUsPrompt.Listener listener = getListener();
        // A card whose parent is not a RateUsPrompt.Listener ignores taps, and no dismissal is
        // reported.
        if (listener != null) {
            listener.onRateClicked();
            listener.onRateUsDismissed();
        }
    }

    @Override
    public void onNegativeClick() {
        RateUsPrompt.Listener listener = getListener();
        if (listener != null) {
            listener.onExtraSecurityClicked();
            listener.onRateUsDismissed();
        }
    }

    private RateUsPrompt.Listener getListener() {
        // Only the direct parent fragment is asked; a listener activity or a listener further up
        // the fragment tree yields null.
        Fragment parent = getParentFragment();
        return parent instanceof RateUsPrompt.Listener ? (RateUsPrompt.Listener) parent : null;
    }
}
