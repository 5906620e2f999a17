package app.ui.handler;

/**
 * Receives the taps on a bound card's two buttons.
 */
public interface ViewClickHandler {
    void onPositiveClick();

    void onNegativeClick();
}
