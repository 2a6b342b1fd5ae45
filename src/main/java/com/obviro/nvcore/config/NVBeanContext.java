/*
 * Registry importers are found with ServiceLoader through this class's loader and run in
 * descending RegistryImport priority. Action hooks sit in a copy-on-write list, so adds can happen
 * while others read.
 */
package com.obviro.nvcore.config;

import com.obviro.nvcore.config.annotations.RegistryImport;
import com.obviro.nvcore.registry.IRegistryImporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the registry start and the action hooks that run on the first requests.
 */
public class NVBeanContext {

	private static final List<ActionLoader> actionHooks = new CopyOnWriteArrayList<ActionLoader>();
	private static boolean started;

	/**
	 * Runs every registry importer once, highest priority first.
	 */
	public static synchronized void startRegistry() {
		if (started) {
			return;
		}
		// The flag is set before the importers run, so a second call returns at once even if an
		// importer threw during the first.
		started = true;
		List<IRegistryImporter> importers = new ArrayList<IRegistryImporter>();
		for (IRegistryImporter importer : ServiceLoader.load(IRegistryImporter.class, NVBeanContext.class.getClassLoader())) {
			importers.add(importer);
		}
		Collections.sort(importers, new Comparator<IRegistryImporter>() {
			@Override
			public int compare(IRegistryImporter a, IRegistryImporter b) {
				// The order is descending: priorities 100 and 50 put DataModelImporter first, and
				// an importer without the annotation counts as 0. Equal priorities keep their
				// ServiceLoader order because the sort is stable.
				return priority(b) - priority(a);
			}
		});
		for (IRegistryImporter importer : importers) {
			importer.register();
		}
	}

	private static int priority(IRegistryImporter importer) {
		RegistryImport ri = importer.getClass().getAnnotation(RegistryImport.class);
		return ri == null ? 0 : ri.priority();
	}

	public static void addActionHook(ActionLoader hook) {
		actionHooks.add(hook);
	}

	public static List<ActionLoader> getActionHooks() {
		// Returns a copy, so a caller can change the list without touching the registered hooks.
		return new ArrayList<ActionLoader>(actionHooks);
	}
}
