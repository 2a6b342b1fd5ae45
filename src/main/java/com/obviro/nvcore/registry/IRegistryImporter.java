package com.obviro.nvcore.registry;

/**
 * Binds a module's services into Factory. Importers are listed in
 * META-INF/services/com.obviro.nvcore.registry.IRegistryImporter.
 */
public interface IRegistryImporter {

	/**
	 * NVBeanContext calls this once per start, ordered by RegistryImport priority.
	 */
	void register();
}
