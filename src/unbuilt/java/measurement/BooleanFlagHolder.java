/*
 * Static access to a BooleanFlag: the shared INSTANCE wraps a BooleanFlagImpl in a value supplier,
 * and isEnabled reads through get on every call.
 */
package measurement;

import base.ValueSupplier;
import base.ValueSuppliers;

public final class BooleanFlagHolder implements ValueSupplier {
    private final ValueSupplier provider;

    private static final BooleanFlagHolder INSTANCE = new BooleanFlagHolder();

    public BooleanFlagHolder() {
        provider = ValueSuppliers.ofInstance(new BooleanFlagImpl());
    }

    public static boolean isEnabled() {
        return INSTANCE.get().isEnabled();
    }

    @Override
    public final BooleanFlag get() {
        return (BooleanFlag) provider.get();
    }
}
