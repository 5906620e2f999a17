package measurement;

final class MergeUtil {
    public static final Object mergeFrom(Object obj, Object obj2) {
        ProtoMap target = (ProtoMap) obj;
        ProtoMap source = (ProtoMap) obj2;
        if (!source.isEmpty()) {
            if (!target.isMutable()) {
                target = target.mutableCopy();
            }
            target.mergeFrom(source);
        }
        return target;
    }
}
