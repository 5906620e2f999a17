/*
 * Adapts a Kotlin one-argument function to a LiveData Observer, so ThreatsFragment can observe
 * with a lambda. Equality and hash follow the wrapped function, which makes two wrappers of the
 * same function equal.
 */
package com.lantavia.antivirus.dashboard;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver<T> implements Observer, FunctionAdapter {

	private final Function1<T, ?> function;

	FunctionObserver(Function1<T, ?> function) {
		this.function = function;
	}

	@Override
	public final Function<?> getFunctionDelegate() {
		return function;
	}

	@Override
	public final void onChanged(final Object o) {
		// Unchecked cast: the value is passed on as T without a type check.
		function.invoke((T) o);
	}

	@Override
	public final boolean equals(Object other) {
		// Both Observer and FunctionAdapter are required before the delegates are compared.
		return other instanceof Observer &&
				other instanceof FunctionAdapter &&
				Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
	}

	@Override
	public final int hashCode() {
		return getFunctionDelegate().hashCode();
	}
}
