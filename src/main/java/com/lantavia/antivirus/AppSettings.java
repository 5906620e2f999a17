package com.lantavia.antivirus;

/** Holds the app's one AppState. */
public final class AppSettings {
    private static final AppState appState = new AppState();

    private AppSettings() {
    }

    public static AppState getAppState() {
        return appState;
    }
}
