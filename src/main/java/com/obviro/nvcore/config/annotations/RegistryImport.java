package com.obviro.nvcore.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders the registry importers: a higher priority runs first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegistryImport {

	/**
	 * Read at runtime by NVBeanContext; an importer without it counts as 0.
	 */
	int priority() default 0;
}
