/*
 * Protobuf-lite style message with three int settings that have non-zero defaults, registered as
 * the class's default instance when it loads.
 */
package measurement;

public final class SettingsMessage extends LiteMessage implements LiteMessageOrBuilder {
    static final SettingsMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private int maxBatch_;
    private int sampleRate_;
    private int sessionTimeoutSeconds_;

    static {
        SettingsMessage settingsMessage = new SettingsMessage();
        DEFAULT_INSTANCE = settingsMessage;
        LiteMessage.registerDefault(SettingsMessage.class, settingsMessage);
    }

    private SettingsMessage() {
        // These defaults are set in the constructor, so the default instance and every instance
        // made by dispatch start at 14, 11 and 60.
        sampleRate_ = 14;
        maxBatch_ = 11;
        sessionTimeoutSeconds_ = 60;
    }

    @Override
    protected final Object dispatch(int i, Object objA, Object objB) {
        // Same request numbering as EntryListMessage: 1, 3, 4, 5 and 6 are handled, and any other
        // value throws NullPointerException.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", ""};
                return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new SettingsMessage();
            case 4:
                return new SettingsMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
