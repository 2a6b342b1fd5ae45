/*
 * An immutable holder that pairs a class, the IActionImporter to run and the ActionRunnerType to
 * pass it. NVBeanContext collects these as action hooks.
 */
package com.obviro.nvcore.config;

import com.obviro.nvcore.app.ActionRunnerType;

public class ActionLoader {

	private final Class<?> clazz;
	private final IActionImporter importer;
	private final ActionRunnerType type;

	public ActionLoader(Class<?> clazz, IActionImporter importer, ActionRunnerType type) {
		this.clazz = clazz;
		this.importer = importer;
		this.type = type;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public IActionImporter getImporter() {
		return importer;
	}

	public ActionRunnerType getType() {
		return type;
	}
}
