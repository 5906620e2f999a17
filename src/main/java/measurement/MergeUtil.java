/*
 * Merges one protobuf map field into another and returns the result, which callers must use
 * because it may be a new mutable copy.
 */
package measurement;

import com.google.protobuf.MapFieldLite;

final class MergeUtil {
    public static final Object mergeFrom(Object obj, Object obj2) {
        MapFieldLite target = (MapFieldLite) obj;
        MapFieldLite source = (MapFieldLite) obj2;
        // An empty source returns target unchanged, even when target is immutable.
        if (!source.isEmpty()) {
            if (!target.isMutable()) {
                target = target.mutableCopy();
            }
            target.mergeFrom(source);
        }
        return target;
    }
}
