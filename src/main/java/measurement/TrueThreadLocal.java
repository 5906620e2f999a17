/*
 * ThreadLocal whose value starts as Boolean.TRUE on each thread until that thread sets it.
 */
package measurement;

final class TrueThreadLocal extends ThreadLocal {
    TrueThreadLocal() {
    }

    @Override
    protected final Object initialValue() {
        return Boolean.TRUE;
    }
}
