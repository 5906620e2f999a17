/*
 * Single-method interface whose isEnabled reports a boolean; BooleanFlagHolder returns this type
 * from get.
 */
package measurement;

public interface BooleanFlag {
    boolean isEnabled();
}
