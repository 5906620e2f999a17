/*
 * Adapts a Kotlin Function1 into a LiveData Observer, so onChanged forwards each new value to the
 * wrapped function.
 */
package com.lantavia.antivirus.settings;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver
implements Observer,
FunctionAdapter {
    private final Function1 function;

    FunctionObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final void onChanged(Object object) {
        this.function.invoke(object);
    }

    @Override
    public final boolean equals(Object object) {
        // Two adapters are equal when they wrap the same function delegate, and hashCode follows
        // the delegate, so wrapping one lambda twice gives equal observers.
        if (!(object instanceof Observer)) return false;
        if (!(object instanceof FunctionAdapter)) return false;
        return Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter) object).getFunctionDelegate());
    }

    @Override
    public final int hashCode() {
        return this.getFunctionDelegate().hashCode();
    }
}
