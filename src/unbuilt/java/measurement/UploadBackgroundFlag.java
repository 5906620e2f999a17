/*
 * Exposes one boolean flag, default false, built once when the class loads; isEnabled unboxes its
 * current value on each call.
 */
package measurement;

public final class UploadBackgroundFlag implements FlagValue {
    public static final Flag UPLOAD_ON_BACKGROUND_FLAG = new FlagFactory(FlagSource.of("com.google.android.gms.measurement")).configured().prepared()
            .booleanFlag("measurement.sgtm.client.upload_on_backgrounded.dev", false);

    @Override
    public final boolean isEnabled() {
        return (Boolean) UPLOAD_ON_BACKGROUND_FLAG.get();
    }
}
