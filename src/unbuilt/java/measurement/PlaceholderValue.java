/*
 * Every ValueHolder method here throws a NullPointerException through throw null and never
 * returns.
 */
package measurement;

final class PlaceholderValue implements ValueHolder {
    @Override
    public final HeldValue getValue() {
        throw null;
    }

    @Override
    public final int getSize() {
        throw null;
    }

    @Override
    public final boolean isEmpty() {
        throw null;
    }
}
