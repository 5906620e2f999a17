/*
 * Holds an object value that is replaced, never changed in place. Readers look up a key and
 * convert the result, falling back to a default or to null on any failure. Writers copy every
 * entry into a new builder, add one key and swap the map. The $default methods fill in omitted
 * defaults, and get works out an element's kind by trying each parse in turn. JsonObjectUtilsKt
 * supplies the copy step.
 */
package app.json;

import am.l_2;

import kl.k0_2;

import kn.b_2;
import kn.e0_2;
import kn.f0_2;
import kn.f_2;
import kn.h0_2;
import kn.j_2;
import kn.k_2;
import kn.w_2;

public final class JsonObjectWrapper {
    public static final Companion Companion = new Companion(null);
    /**
     * One decoder is shared by all instances and by the Companion, through getJson.
     */
    private static final b_2 json = w_2.b(null, (l_2<f_2, k0_2>) builder -> configureJson(builder), 1, null);
    private e0_2 map;

    public JsonObjectWrapper() {
        this.map = new e0_2(ll.k0_2.h());
    }

    public JsonObjectWrapper(String source) {
        // The map starts empty through this(). If the source does not decode as an object, the
        // constructor throws.
        this();
        // serializers module lookup done before decoding
        json.d();
        this.map = (e0_2)json.a((fn.a_2)e0_2.Companion.serializer(), source);
    }

    private static final k0_2 configureJson(f_2 $this$Json) {
        $this$Json.c(true);
        return k0_2.a;
    }

    public static final b_2 getJson() {
        return json;
    }

    public static boolean getBoolean$default(JsonObjectWrapper wrapper, String key, boolean defaultValue, int mask, Object marker) {
        // Bit 2 of mask means the caller left out defaultValue, so false is used; the other
        // $default methods use 0, 0L and "" in the same way.
        if ((mask & 2) != 0) {
            defaultValue = false;
        }

        return wrapper.getBoolean(key, defaultValue);
    }

    public static int getInt$default(JsonObjectWrapper wrapper, String key, int defaultValue, int mask, Object marker) {
        if ((mask & 2) != 0) {
            defaultValue = 0;
        }

        return wrapper.getInt(key, defaultValue);
    }

    public static long getLong$default(JsonObjectWrapper wrapper, String key, long defaultValue, int mask, Object marker) {
        if ((mask & 2) != 0) {
            defaultValue = 0L;
        }

        return wrapper.getLong(key, defaultValue);
    }

    public static String getString$default(JsonObjectWrapper wrapper, String key, String defaultValue, int mask, Object marker) {
        if ((mask & 2) != 0) {
            defaultValue = "";
        }

        return wrapper.getString(key, defaultValue);
    }

    // Tries object, array, int, long and boolean in turn, falling back to the raw content
    public final Object get(String key) {
        // A missing key returns null at once, while a present key goes through the parse cascade.
        j_2 element = (j_2)this.map.get(key);
        if (element != null) {
            try {
                String source = element.toString();
                // Trying the object parse first means any nested object comes back as a
                // JsonObjectWrapper.
                return new JsonObjectWrapper(source);
            } catch (Exception notObject) {
                try {
                    String source = element.toString();
                    // Reached only when the object parse threw; an array element comes back as a
                    // JsonArrayWrapper.
                    return new JsonArrayWrapper(source);
                } catch (Exception notArray) {
                    // A scalar's content string is what gets parsed next. For a quoted string
                    // element it is the text without the quotes.
                    String content = k_2.l(element).c();

                    try {
                        // A content of "42" becomes an Integer. A content of "5000000000" is too
                        // large for an int, so parseInt throws and it is tried as a Long.
                        return Integer.parseInt(content);
                    } catch (Exception notInt) {
                        try {
                            return Long.parseLong(content);
                        } catch (Exception notLong) {
                            // Only the exact lowercase words become a Boolean. "True" or "yes" is
                            // returned as the raw String.
                            if ("true".equals(content) || "false".equals(content)) {
                                return Boolean.parseBoolean(content);
                            }

                            return content;
                        }
                    }
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Catching Throwable turns a missing key, a non-scalar element or a failed conversion into
     * null, so the caller gets the default instead of an exception.
     */
    public final boolean getBoolean(String key, boolean defaultValue) {
        Boolean value;
        try {
            j_2 element = (j_2) this.map.get(key);
            h0_2 primitive;
            if (element != null && (primitive = k_2.l(element)) != null) {
                value = k_2.d(primitive);
            } else {
                value = null;
            }
        } catch (Throwable e) {
            value = null;
        }

        // For example, getBoolean("x", true) with no key x returns true.
        return value != null ? value : defaultValue;
    }

    /**
     * Works like getBoolean. With the content 5000000000, the conversion fails and getInt("n", 7)
     * returns 7.
     */
    public final int getInt(String key, int defaultValue) {
        Integer value;
        try {
            j_2 element = (j_2) this.map.get(key);
            h0_2 primitive;
            if (element != null && (primitive = k_2.l(element)) != null) {
                value = k_2.i(primitive);
            } else {
                value = null;
            }
        } catch (Throwable e) {
            value = null;
        }

        return value != null ? value : defaultValue;
    }

    /**
     * Returns null, not an empty wrapper, when the key is missing or its element is not an object.
     */
    public final JsonObjectWrapper getObject(String key) {
        JsonObjectWrapper value;
        try {
            j_2 element = (j_2) this.map.get(key);
            e0_2 object;
            String source;
            if (element != null && (object = k_2.k(element)) != null && (source = object.toString()) != null) {
                value = new JsonObjectWrapper(source);
            } else {
                value = null;
            }
        } catch (Throwable e) {
            value = null;
        }

        return value;
    }

    /**
     * Returns the raw array element, not a JsonArrayWrapper, and null when the key is missing or
     * the element is not an array.
     */
    public final kn.c_2 getArray(String key) {
        kn.c_2 value;
        try {
            j_2 element = (j_2) this.map.get(key);
            value = element != null ? k_2.j(element) : null;
        } catch (Throwable e) {
            value = null;
        }

        return value;
    }

    /**
     * Exposes the current map itself. JsonArrayWrapper.add stores this reference, so later puts on
     * this wrapper do not reach that copy.
     */
    public final e0_2 getMap() {
        return this.map;
    }

    public final long getLong(String key, long defaultValue) {
        Long value;
        try {
            j_2 element = (j_2) this.map.get(key);
            h0_2 primitive;
            if (element != null && (primitive = k_2.l(element)) != null) {
                value = k_2.n(primitive);
            } else {
                value = null;
            }
        } catch (Throwable e) {
            value = null;
        }

        return value != null ? value : defaultValue;
    }

    public final String getString(String key, String defaultValue) {
        String value;
        try {
            j_2 element = (j_2) this.map.get(key);
            h0_2 primitive;
            if (element != null && (primitive = k_2.l(element)) != null) {
                value = primitive.c();
            } else {
                value = null;
            }
        } catch (Throwable e) {
            value = null;
        }

        return value != null ? value : defaultValue;
    }

    /**
     * Every put copies all n entries and then adds one, so each call costs time proportional to
     * the size of the map.
     */
    public final void putInt(String key, int value) {
        f0_2 builder = new f0_2();
        JsonObjectUtilsKt.putAll(builder, this.map);
        // The new value is written after the copied entries, so for an existing key it is the last
        // value given to the builder.
        builder.b(key, k_2.a(value));
        this.map = builder.a();
    }

    public final void putLong(String key, long value) {
        f0_2 builder = new f0_2();
        JsonObjectUtilsKt.putAll(builder, this.map);
        builder.b(key, k_2.a(value));
        this.map = builder.a();
    }

    public final void putObject(String key, JsonObjectWrapper value) {
        f0_2 builder = new f0_2();
        JsonObjectUtilsKt.putAll(builder, this.map);
        // The nested wrapper's map is stored as it is at this moment. Later puts on that wrapper
        // replace its map and are not seen here.
        builder.b(key, value.map);
        this.map = builder.a();
    }

    public final void putString(String key, String value) {
        f0_2 builder = new f0_2();
        JsonObjectUtilsKt.putAll(builder, this.map);
        builder.b(key, k_2.b(value));
        this.map = builder.a();
    }

    @Override
    public String toString() {
        return this.map.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(bm.k_2 marker) {
            this();
        }

        public final b_2 getJson() {
            return JsonObjectWrapper.getJson();
        }
    }
}
