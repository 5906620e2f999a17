/*
 * Helpers for JsonObjectWrapper: putAll moves every entry of one object into a builder, which all
 * the put methods use before adding their own key, and isValidObject checks whether a string
 * decodes as an object.
 */
package app.json;

import java.util.Iterator;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectBuilder;

public final class JsonObjectUtilsKt {
    public static final void putAll(JsonObjectBuilder _this, JsonObject existingObj) {
        Iterator iterator = existingObj.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            JsonElement anyVal = (JsonElement)existingObj.get(key);
            // Keys whose lookup yields null are skipped instead of being written to the builder.
            if (anyVal != null) {
                _this.put(key, anyVal);
            }
        }

    }

    public static final boolean isValidObject(String $this$isValidObject) {
        try {
            // Returns true only when the constructor finishes without an Exception. The parsed
            // result is thrown away.
            new JsonObjectWrapper($this$isValidObject);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
