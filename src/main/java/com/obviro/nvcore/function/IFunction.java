package com.obviro.nvcore.function;

/**
 * Maps one value to another; a null result means the element is dropped where the caller asks.
 */
public interface IFunction<F, T> {

	/**
	 * Functions.foreach calls this once per element, in iteration order.
	 */
	T apply(F from);
}
