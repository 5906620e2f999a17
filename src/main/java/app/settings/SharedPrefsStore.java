/*
 * Implements the key-value contract on Android SharedPreferences, with one process-wide instance
 * created lazily through Companion.getInstance. Every operation first checks the preferences
 * field. When it is null, reads return the given default, getString returns null and contains
 * returns false, and writes and removals do nothing. Each write opens an editor, makes one change
 * and commits it with apply, which updates memory at once and persists in the background.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SharedPrefsStore implements PreferenceStore {
    public static final Companion Companion;
    private SharedPreferences preferences;
    /**
     * Shared by the static accessors and Companion.getInstance, which fills it on first request.
     */
    private static SharedPrefsStore instance;

    public static final SharedPrefsStore getInstance() {
        return SharedPrefsStore.instance;
    }

    public static final void setInstance(SharedPrefsStore instance) {
        SharedPrefsStore.instance = instance;
    }

    /**
     * Binds the store to the app's "bd.connect" preferences (the file the other cloud settings
     * stores use); until then every read gives its default and every write is dropped.
     */
    public final void init(Context context) {
        this.preferences = context.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Passing null as the SharedPreferences default makes an absent key come back as null,
        // which is how CloudSettings detects missing values.
        return this.preferences != null ? this.preferences.getString(key, null) : null;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (this.preferences != null) {
            // Each write uses its own editor, so the change is applied on its own. The null checks
            // along the editor chain drop the write quietly if any step yields null.
            SharedPreferences.Editor editorEdit = this.preferences.edit();
            if (editorEdit != null) {
                SharedPreferences.Editor editorPutBoolean = editorEdit.putBoolean(key, value);
                if (editorPutBoolean != null) {
                    editorPutBoolean.apply();
                }
            }
        }
    }

    @Override
    public void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (this.preferences != null) {
            SharedPreferences.Editor editorEdit = this.preferences.edit();
            if (editorEdit != null) {
                SharedPreferences.Editor editorPutString = editorEdit.putString(key, value);
                if (editorPutString != null) {
                    editorPutString.apply();
                }
            }
        }
    }

    @Override
    public boolean contains(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.preferences != null && this.preferences.contains(key);
    }

    @Override
    public void putInt(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (this.preferences != null) {
            SharedPreferences.Editor editorEdit = this.preferences.edit();
            if (editorEdit != null) {
                SharedPreferences.Editor editorPutInt = editorEdit.putInt(key, value);
                if (editorPutInt != null) {
                    editorPutInt.apply();
                }
            }
        }
    }

    @Override
    public void putLong(String key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (this.preferences != null) {
            SharedPreferences.Editor editorEdit = this.preferences.edit();
            if (editorEdit != null) {
                SharedPreferences.Editor editorPutLong = editorEdit.putLong(key, value);
                if (editorPutLong != null) {
                    editorPutLong.apply();
                }
            }
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Returns the caller's default both when the key is absent and when no preferences are
        // attached.
        return this.preferences != null ? this.preferences.getBoolean(key, defaultValue) : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.preferences != null ? this.preferences.getInt(key, defaultValue) : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // For example, getLong("dispatch_last_refresh_time", 0L) yields 0 until a value has been
        // put.
        return this.preferences != null ? this.preferences.getLong(key, defaultValue) : defaultValue;
    }

    @Override
    public void remove(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (this.preferences != null) {
            SharedPreferences.Editor editorEdit = this.preferences.edit();
            if (editorEdit != null) {
                SharedPreferences.Editor editorRemove = editorEdit.remove(key);
                if (editorRemove != null) {
                    editorRemove.apply();
                }
            }
        }
    }

    static {
        Companion = new Companion(null);
    }

    public static final class Companion {
        /**
         * Delegates to the private constructor and ignores its parameter.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final SharedPrefsStore getInstance() {
            // Creates the shared store on the first call and returns that same instance on every
            // later call.
            SharedPrefsStore instance = SharedPrefsStore.getInstance();
            if (instance == null) {
                instance = new SharedPrefsStore();
                SharedPrefsStore.setInstance(instance);
            }
            return instance;
        }

        private Companion() {
        }
    }
}
