/*
 * Adapts an EventListener to EventListenerStub, passing each onEvent call through with its
 * arguments unchanged.
 */
package measurement;

import android.os.Bundle;

import events.EventListener;

final class EventListenerAdapter extends EventListenerStub {
    private final EventListener listener;

    EventListenerAdapter(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public final int identityHash() {
        // Uses the wrapped listener's identity hash, so adapters around one listener report the
        // same value.
        return System.identityHashCode(this.listener);
    }

    @Override
    public final void onEvent(String str, String str2, Bundle bundle, long j) {
        this.listener.onEvent(str, str2, bundle, j);
    }
}
