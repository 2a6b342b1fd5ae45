/*
 * Runs as a registry importer at priority 50 and carries out two steps in a fixed order. It first
 * loads one binder module that maps the auth, portlet, chat, social, portal, translator and
 * branding interfaces to their Liferay-backed implementations. It then calls the auth migration.
 * Each step has its own catch of Throwable, so neither step lets an error escape register.
 */
package com.obviro.netview.registry;

import com.obviro.common.binder.AbstractModule;
import com.obviro.common.binder.Factory;
import com.obviro.common.binder.IModule;
import com.obviro.netview.social.SocialServiceImpl;
import com.obviro.netview.social.chat.ChatServiceImpl;
import com.obviro.nva.auth.AuthMigrator;
import com.obviro.nva.auth.IAuthProvider;
import com.obviro.nva.auth.LiferayAuthProvider;
import com.obviro.nva.branding.Branding;
import com.obviro.nva.branding.BrandingProvider;
import com.obviro.nva.portal.PortalProps;
import com.obviro.nva.portal.PortalPropsImpl;
import com.obviro.nva.portal.PortalService;
import com.obviro.nva.portal.PortalServiceImpl;
import com.obviro.nva.portal.TranslatorService;
import com.obviro.nva.portal.TranslatorServiceImpl;
import com.obviro.nva.portlet.IPortlet;
import com.obviro.nva.portlet.IPortletUser;
import com.obviro.nva.portlet.ISystemPortlet;
import com.obviro.nva.portlet.Portlet;
import com.obviro.nva.portlet.PortletUser;
import com.obviro.nva.portlet.SystemPortletService;
import com.obviro.nva.social.SocialService;
import com.obviro.nva.social.chat.ChatService;
import com.obviro.nvcore.config.annotations.RegistryImport;
import com.obviro.nvcore.registry.IRegistryImporter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the Liferay support adapter bindings and runs the auth migration.
 */
@RegistryImport(priority = 50)
public class Loader implements IRegistryImporter {

    private static final Log LOG = LogFactory.getLog(Loader.class);

    @Override
    public void register() {
        LOG.info("Liferay Support Adapter initializing");

        try {
            // Any failure while loading the bindings is logged as an error and does not
            // stop the auth migration below.
            Factory.loadModules(new IModule[] { new AbstractModule() {

                @Override
                protected void configure() {
                    // Every binding here except IPortlet, IPortletUser and Branding has an
                    // explicit singleton call, so those three are bound without a scope call.
                    bind(IAuthProvider.class).to(LiferayAuthProvider.class).asSingleton();
                    bind(IPortlet.class).to(Portlet.class);
                    bind(IPortletUser.class).to(PortletUser.class);
                    bind(ChatService.class).to(ChatServiceImpl.class).asSingleton();
                    bind(SocialService.class).to(SocialServiceImpl.class).asSingleton();
                    bind(ISystemPortlet.class).to(SystemPortletService.class).asSingleton();
                    // This is the only binding marked eager, unlike the plain asSingleton calls
                    // around it.
                    bind(PortalProps.IPortalProps.class).to(PortalPropsImpl.class).asEagerSingleton();
                    bind(PortalService.class).to(PortalServiceImpl.class).asSingleton();
                    bind(TranslatorService.class).to(TranslatorServiceImpl.class).asSingleton();
                    // Branding goes through a provider class rather than a direct implementation
                    // binding.
                    bind(Branding.class).toProvider(BrandingProvider.class);
                }
            } });
        }
        catch (Throwable t) {
            // Binding failures are logged with their full throwable.
            LOG.error(t.getMessage(), t);
        }

        try {
            // Runs after the module load attempt, whether or not that attempt succeeded.
            AuthMigrator.migrate();
        }
        catch (Throwable t) {
            // Unlike the binding failure above, only the message is logged here, so the stack
            // trace is lost.
            LOG.error(t.getMessage());
        }
    }
}
