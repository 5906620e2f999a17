/*
 * Single-method boolean interface; UploadBackgroundFlag implements it by reading a configured
 * flag.
 */
package measurement;

public interface FlagValue {
    boolean isEnabled();
}
