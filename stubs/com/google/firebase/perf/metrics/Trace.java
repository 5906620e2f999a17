// Stands in for Firebase Performance's Trace (not available here): start/stop record nothing.
package com.google.firebase.perf.metrics;

public class Trace {
    public void start() {
    }

    public void stop() {
    }
}
