/*
 * Helpers for JsonArrayWrapper: one copies elements into a builder, and one checks whether a
 * string decodes as an array.
 */
package app.json;

import java.util.Iterator;

import kn.c_2;
import kn.d_2;
import kn.j_2;

public final class JsonArrayUtilsKt {
    public static final void addAll(d_2 _this, c_2 existing) {
        Iterator iterator = existing.iterator();

        while(iterator.hasNext()) {
            j_2 element = (j_2)iterator.next();
            _this.a(element);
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
