/*
 * NVBeanContext.startRegistry finds this importer through the service file and, at priority 100,
 * runs it ahead of lower priorities. register loads one module that binds four data services to
 * their implementations.
 */
package com.obviro.synergy;

import com.obviro.common.binder.AbstractModule;
import com.obviro.common.binder.Factory;
import com.obviro.common.domain.IUnitOfWork;
import com.obviro.nvcore.config.annotations.RegistryImport;
import com.obviro.nvcore.registry.IRegistryImporter;
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.obviro.synergy.dm.auth.impl.ApplicationAuthService;
import com.obviro.synergy.dm.common.IDataRevisionService;
import com.obviro.synergy.dm.common.impl.DataRevisionService;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.impl.ChatPersistenceService;
import com.obviro.synergy.persistence.UnitOfWork;

/**
 * Binds the data module's services. It runs before the product's Loader (priority 50), which
 * migrates credentials through them at once.
 */
@RegistryImport(priority = 100)
public class DataModelImporter implements IRegistryImporter {

	@Override
	public void register() {
		Factory.loadModules(new AbstractModule() {

			@Override
			protected void configure() {
				// Each binding is a singleton, so every Factory lookup of an interface gets the
				// same instance.
				bind(IAppAuthService.class).to(ApplicationAuthService.class).asSingleton();
				bind(IChatPersistenceService.class).to(ChatPersistenceService.class).asSingleton();
				bind(IDataRevisionService.class).to(DataRevisionService.class).asSingleton();
				// ApplicationAuthService creates its own UnitOfWork field rather than looking up
				// this binding.
				bind(IUnitOfWork.class).to(UnitOfWork.class).asSingleton();
			}
		});
	}
}
