package app.scanner;

import androidx.lifecycle.Observer;

/**
 * Filter for events corresponding to pre-set scan states.
 */
public abstract class ScanEventFilter implements Observer<ScanEvent> {

    private int eventMask;

    /**
     * Constructs an observer to listen to some scan events.
     *
     * @param eventType the flag for the kind of event to be observed.
     *
     * @see ScanEvent
     */
    public ScanEventFilter(int eventType) {
        eventMask = eventType;
    }

    /**
     * Filters the events occurred to observe for.
     *
     * @param event the input scan event.
     *
     * @return true if the event should be observed.
     */
    protected boolean matches(ScanEvent event) {
        // This is a bitwise match, so a mask of 12 accepts types 4 and 8, and a mask of 0 accepts
        // nothing.
        return (event.getEventType() & eventMask) != 0;
    }
}
