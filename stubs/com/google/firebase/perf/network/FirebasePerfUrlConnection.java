// Stands in for Firebase Performance's URL-connection instrumentation (not available here): the
// connection is returned as given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
