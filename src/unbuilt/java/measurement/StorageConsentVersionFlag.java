/*
 * Defines measurement flags when the class loads and reads one of them: the boolean flag is
 * created but not kept, and getVersion unboxes the long flag, whose default is 203600.
 */
package measurement;

public final class StorageConsentVersionFlag implements StorageConsentFlags {
    public static final Flag STORAGE_CONSENT_VERSION;

    static {
        FlagFactory factory = new FlagFactory(FlagSource.of("com.google.android.gms.measurement")).configured().prepared();
        factory.booleanFlag("measurement.client.3p_consent_state_v1", true);
        STORAGE_CONSENT_VERSION = factory.longFlag("measurement.service.storage_consent_support_version", 203600L);
    }

    @Override
    public final long getVersion() {
        return ((Long) STORAGE_CONSENT_VERSION.get()).longValue();
    }
}
