/*
 * Helpers for JsonArrayWrapper: one copies elements into a builder, and one checks whether a
 * string decodes as an array.
 */
package app.json;

import java.util.Iterator;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonArrayBuilder;
import kotlinx.serialization.json.JsonElement;

public final class JsonArrayUtilsKt {
    public static final void addAll(JsonArrayBuilder _this, JsonArray existing) {
        Iterator iterator = existing.iterator();

        while(iterator.hasNext()) {
            JsonElement element = (JsonElement)iterator.next();
            _this.add(element);
        }

    }

    public static final boolean isValidArray(String $this$isValidArray) {
        // Validity means only that the constructor returns without throwing an Exception. Any
        // Exception gives false, and the string is parsed with nothing kept.
        try {
            new JsonArrayWrapper($this$isValidArray);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
