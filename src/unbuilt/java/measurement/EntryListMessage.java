/*
 * Protobuf-lite style message holding one repeated list of EntryMessage values, with its default
 * instance registered with LiteMessage when the class loads. dispatch answers the runtime's
 * numbered requests, and addAllEntries writes only to a modifiable list.
 */
package measurement;

import java.util.List;

public final class EntryListMessage extends LiteMessage implements LiteMessageOrBuilder {
    static final EntryListMessage DEFAULT_INSTANCE = new EntryListMessage();
    private ProtoList entries_;

    static {
        LiteMessage.registerDefault(EntryListMessage.class, DEFAULT_INSTANCE);
    }

    private EntryListMessage() {
        this.entries_ = LiteMessage.emptyList();
    }

    public static EntryListBuilder newBuilder() {
        return (EntryListBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static EntryListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    protected final Object dispatch(int i, Object objA, Object objB) {
        // For i: 1 returns byte 1, 3 the message info, 4 a new message, 5 a new builder and 6 the
        // default instance; any other value, 2 included, throws NullPointerException through throw
        // null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", EntryMessage.class};
                return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new EntryListMessage();
            case 4:
                return new EntryListBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    public final List getEntriesList() {
        return this.entries_;
    }

    final void addAllEntries(Iterable iterable) {
        ProtoList entries = this.entries_;
        if (!entries.isModifiable()) {
            // A list that is not modifiable is swapped for a mutable copy, so the old list object
            // is never written to.
            this.entries_ = LiteMessage.mutableCopy(entries);
        }
        LiteMessageBase.addAll(iterable, this.entries_);
    }
}
