package common;

/** Lifecycle helper held by SettingsFragment; the screen calls none of its members. */
public final class LifecycleHelper {
}
