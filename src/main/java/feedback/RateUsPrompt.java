package feedback;

/**
 * The answers of the rate-us card, passed to the screen that hosts it.
 */
public final class RateUsPrompt {
    private RateUsPrompt() {
    }

    public interface Listener {
        void onRateClicked();

        void onExtraSecurityClicked();

        void onRateUsDismissed();
    }
}
