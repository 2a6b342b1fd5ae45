package com.obviro.nvcore.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Functions {

	/**
	 * Maps every element into a new list, null results included.
	 */
	public static <F, R> List<R> foreach(Collection<? extends F> from, IFunction<F, ?> fn) {
		return foreach(from, fn, false);
	}

	/**
	 * Maps every element into a new list; with dropNulls the null results are left out.
	 */
	@SuppressWarnings("unchecked")
	public static <F, R> List<R> foreach(Collection<? extends F> from, IFunction<F, ?> fn, boolean dropNulls) {
		// The result is always a new list, empty for empty input; a null collection throws
		// NullPointerException.
		List<R> result = new ArrayList<R>();
		for (F f : from) {
			// Unchecked: a wrong R shows only when the caller reads an element.
			R r = (R) fn.apply(f);
			if (r != null || !dropNulls) {
				result.add(r);
			}
		}
		return result;
	}
}
