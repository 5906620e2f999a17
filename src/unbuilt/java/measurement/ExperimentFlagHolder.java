/*
 * Static access to two flags of one ExperimentFlagsImpl held in a value supplier; each static
 * accessor calls get again and keeps no result.
 */
package measurement;

import base.ValueSupplier;
import base.ValueSuppliers;

public final class ExperimentFlagHolder implements ValueSupplier {
    private static final ExperimentFlagHolder INSTANCE = new ExperimentFlagHolder();

    private final ValueSupplier provider = ValueSuppliers.ofInstance(new ExperimentFlagsImpl());

    public static boolean isEnabled() {
        return INSTANCE.get().isEnabled();
    }

    public static boolean isSecondaryEnabled() {
        return INSTANCE.get().isSecondaryEnabled();
    }

    @Override
    public final ExperimentFlags get() {
        return (ExperimentFlags) provider.get();
    }
}
