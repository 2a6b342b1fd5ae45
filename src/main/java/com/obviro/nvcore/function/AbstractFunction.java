/*
 * A base for functions whose each method maps a collection through apply into a new list, keeping
 * null results.
 */
package com.obviro.nvcore.function;

import java.util.Collection;
import java.util.List;

public abstract class AbstractFunction<F, T> implements IFunction<F, T> {

	@Override
	public abstract T apply(F from);

	public List<T> each(Collection<? extends F> from) {
		return Functions.<F, T> foreach(from, this);
	}
}
