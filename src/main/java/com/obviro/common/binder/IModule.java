package com.obviro.common.binder;

/**
 * A set of bindings that Factory loads; see AbstractModule.
 */
public interface IModule {
}
