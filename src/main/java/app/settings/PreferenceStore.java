/*
 * Key-value contract the settings classes read and write. getString takes no default, so callers
 * treat null as missing, whereas the typed getters receive their fallback as an argument.
 */
package app.settings;

public interface PreferenceStore {
    boolean contains(String key);

    String getString(String key);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void remove(String key);
}
