/*
 * Computes a value once, by passing the first caller's argument to a creator function, and returns
 * the cached value on every later call, ignoring later arguments.
 */
package lazy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class LazyValue<T, A> {
    private volatile T cachedValue;
    private Function1<? super A, ? extends T> creator;

    public LazyValue(Function1<? super A, ? extends T> creator) {
        Intrinsics.checkNotNullParameter(creator, "creator");
        this.creator = creator;
    }

    public final T resolve(A argument) {
        // Fast path: a non-null read of the volatile field means creation already finished, so no
        // lock is taken.
        T t = this.cachedValue;
        if (t == null) {
            Object value;
            // Double-checked creation; the creator is dropped once the value exists
            synchronized (this) {
                value = this.cachedValue;
                if (value == null) {
                    Function1<? super A, ? extends T> creator = this.creator;
                    Intrinsics.checkNotNull(creator);
                    value = creator.invoke(argument);
                    this.cachedValue = (T) value;
                    // Dropping the creator lets it be collected; if it returned null, the next
                    // call finds a null creator and fails the not-null check.
                    this.creator = null;
                }
            }
            return (T) value;
        }
        return t;
    }
}
