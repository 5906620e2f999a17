package app.ui.callback;

import android.view.View;

/**
 * A view's click listener that hands each click to its binding together with the id the binding
 * gave this listener, so one binding can tell its buttons apart.
 */
public final class ClickListenerAdapter implements View.OnClickListener {
    private final ClickCallback callback;
    private final int sourceId;

    public ClickListenerAdapter(ClickCallback callback, int sourceId) {
        this.callback = callback;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        callback.onClick(sourceId, view);
    }

    public interface ClickCallback {
        void onClick(int sourceId, View view);
    }
}
