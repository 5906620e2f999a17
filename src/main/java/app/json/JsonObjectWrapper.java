/*
 * Holds an object value that is replaced, never changed in place. Readers look up a key and
 * convert the result, falling back to a default or to null on any failure. Writers copy every
 * entry into a new builder, add one key and swap the map. The $default methods fill in omitted
 * defaults, and get works out an element's kind by trying each parse in turn. JsonObjectUtilsKt
 * supplies the copy step.
 */
package app.json;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;
import kotlinx.serialization.json.JsonPrimitive;

public final class JsonObjectWrapper {
    public static final Companion Companion = new Companion(null);
    /**
     * One decoder is shared by all instances and by the Companion, through getJson.
     */
    private static final Json json = JsonKt.Json(Json.Default, (Function1<JsonBuilder, Unit>) builder -> configureJson(builder));
    private JsonObject map;

    public JsonObjectWrapper() {
        this.map = new JsonObject(kotlin.collections.MapsKt.emptyMap());
    }

    public JsonObjectWrapper(String source) {
        // The map starts empty through this(). If the source does not decode as an object, the
        // constructor throws.
        this();
        // serializers module lookup done before decoding
        json.getSerializersModule();
        this.map = (JsonObject)json.decodeFromString((DeserializationStrategy)JsonObject.Companion.serializer(), source);
    }

    private static final Unit configureJson(JsonBuilder $this$Json) {
        $this$Json.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    }

    public static final Json getJson() {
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

    /**
     * The one-argument forms Kotlin callers use: the same defaults as the $default methods above.
     */
    public final boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public final int getInt(String key) {
        return getInt(key, 0);
    }

    public final String getString(String key) {
        return getString(key, "");
    }

    // Tries object, array, int, long and boolean in turn, falling back to the raw content
    public final Object get(String key) {
        // A missing key returns null at once, while a present key goes through the parse cascade.
        JsonElement element = (JsonElement)this.map.get(key);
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
                    String content = JsonElementKt.getJsonPrimitive(element).getContent();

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
            JsonElement element = (JsonElement) this.map.get(key);
            JsonPrimitive primitive;
            if (element != null && (primitive = JsonElementKt.getJsonPrimitive(element)) != null) {
                value = JsonElementKt.getBooleanOrNull(primitive);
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
            JsonElement element = (JsonElement) this.map.get(key);
            JsonPrimitive primitive;
            if (element != null && (primitive = JsonElementKt.getJsonPrimitive(element)) != null) {
                value = JsonElementKt.getIntOrNull(primitive);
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
            JsonElement element = (JsonElement) this.map.get(key);
            JsonObject object;
            String source;
            if (element != null && (object = JsonElementKt.getJsonObject(element)) != null && (source = object.toString()) != null) {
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
    public final JsonArray getArray(String key) {
        JsonArray value;
        try {
            JsonElement element = (JsonElement) this.map.get(key);
            value = element != null ? JsonElementKt.getJsonArray(element) : null;
        } catch (Throwable e) {
            value = null;
        }

        return value;
    }

    /**
     * Exposes the current map itself. JsonArrayWrapper.add stores this reference, so later puts on
     * this wrapper do not reach that copy.
     */
    public final JsonObject getMap() {
        return this.map;
    }

    public final long getLong(String key, long defaultValue) {
        Long value;
        try {
            JsonElement element = (JsonElement) this.map.get(key);
            JsonPrimitive primitive;
            if (element != null && (primitive = JsonElementKt.getJsonPrimitive(element)) != null) {
                value = JsonElementKt.getLongOrNull(primitive);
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
            JsonElement element = (JsonElement) this.map.get(key);
            JsonPrimitive primitive;
            if (element != null && (primitive = JsonElementKt.getJsonPrimitive(element)) != null) {
                value = primitive.getContent();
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
        JsonObjectBuilder builder = new JsonObjectBuilder();
        JsonObjectUtilsKt.putAll(builder, this.map);
        // The new value is written after the copied entries, so for an existing key it is the last
        // value given to the builder.
        builder.put(key, JsonElementKt.JsonPrimitive(value));
        this.map = builder.build();
    }

    public final void putLong(String key, long value) {
        JsonObjectBuilder builder = new JsonObjectBuilder();
        JsonObjectUtilsKt.putAll(builder, this.map);
        builder.put(key, JsonElementKt.JsonPrimitive(value));
        this.map = builder.build();
    }

    public final void putObject(String key, JsonObjectWrapper value) {
        JsonObjectBuilder builder = new JsonObjectBuilder();
        JsonObjectUtilsKt.putAll(builder, this.map);
        // The nested wrapper's map is stored as it is at this moment. Later puts on that wrapper
        // replace its map and are not seen here.
        builder.put(key, value.map);
        this.map = builder.build();
    }

    public final void putString(String key, String value) {
        JsonObjectBuilder builder = new JsonObjectBuilder();
        JsonObjectUtilsKt.putAll(builder, this.map);
        builder.put(key, JsonElementKt.JsonPrimitive(value));
        this.map = builder.build();
    }

    @Override
    public String toString() {
        return this.map.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final Json getJson() {
            return JsonObjectWrapper.getJson();
        }
    }
}
