package util;

/** Keeps whether one of the app's windows is the active one. */
public final class WindowController {
    private static final WindowController instance = new WindowController();
    private boolean active;

    public static WindowController getInstance() {
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
