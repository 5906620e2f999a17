/*
 * Helpers for JsonObjectWrapper: putAll moves every entry of one object into a builder, which all
 * the put methods use before adding their own key, and isValidObject checks whether a string
 * decodes as an object.
 */
package app.json;

import java.util.Iterator;

import kn.e0_2;
import kn.f0_2;
import kn.j_2;

public final class JsonObjectUtilsKt {
    public static final void putAll(f0_2 _this, e0_2 existingObj) {
        Iterator iterator = existingObj.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            j_2 anyVal = (j_2)existingObj.get(key);
            // Keys whose lookup yields null are skipped instead of being written to the builder.
            if (anyVal != null) {
                _this.b(key, anyVal);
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
