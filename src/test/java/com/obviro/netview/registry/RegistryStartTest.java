/*
 * Boots the Host, deploys the application and checks how Factory resolves types: singleton
 * bindings, per-call bindings, a missing binding, and an unbound class built by reflection with
 * injection into an inherited field. It also runs the first startup hook registered for
 * application.startup.events and counts the listeners on the live users destination.
 */
package com.obviro.netview.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.Inject;
import com.obviro.common.domain.IUnitOfWork;
import com.obviro.netview.social.SocialServiceImpl;
import com.obviro.netview.social.chat.ChatServiceImpl;
import com.obviro.nva.auth.IAuthProvider;
import com.obviro.nva.auth.LiferayAuthProvider;
import com.obviro.nva.branding.Branding;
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
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.liferay.portal.kernel.events.SimpleAction;
import com.liferay.portal.kernel.messaging.MessageBusUtil;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

public class RegistryStartTest {

	@BeforeClass
	public static void deploy() throws Exception {
		Host.boot();
		Host.deploy();
	}

	@Test
	public void startupBindsEveryServiceWithItsScope() throws Exception {
		// Each pair is an interface and the class Factory must return for it; getting the same
		// instance on repeated calls shows singleton scope.
		Class<?>[][] singletons = { { IAuthProvider.class, LiferayAuthProvider.class }, { ChatService.class, ChatServiceImpl.class },
				{ SocialService.class, SocialServiceImpl.class }, { ISystemPortlet.class, SystemPortletService.class },
				{ PortalProps.IPortalProps.class, PortalPropsImpl.class }, { PortalService.class, PortalServiceImpl.class },
				{ TranslatorService.class, TranslatorServiceImpl.class } };
		for (Class<?>[] binding : singletons) {
			assertTrue(binding[1].isInstance(Factory.getInstance(binding[0])));
			assertSame(Factory.getInstance(binding[0]), Factory.getInstance(binding[0]));
		}
		assertTrue(Factory.getInstance(IPortlet.class) instanceof Portlet);
		// Portlet and portlet user bindings are per call, so each request yields a new object.
		assertNotSame(Factory.getInstance(IPortlet.class), Factory.getInstance(IPortlet.class));
		assertTrue(Factory.getInstance(IPortletUser.class) instanceof PortletUser);
		assertNotSame(Factory.getInstance(IPortletUser.class), Factory.getInstance(IPortletUser.class));
		// Factory must return null for Branding, unlike the unbound Built class below.
		assertNull(Factory.getInstance(Branding.class));
		assertNotNull(Factory.getInstance(IUnitOfWork.class));

		((SimpleAction) Host.hooks("application.startup.events").get(0)).run(new String[] { String.valueOf(Host.companyId()) });
		// Running the startup hook with the host's company id must leave exactly two listeners on
		// the live users destination.
		assertEquals(2, MessageBusUtil.getMessageBus().getDestination(Host.LIVE_USERS).getMessageListenerCount());
	}

	static class Holder {
		@Inject
		IAppAuthService service;
	}

	static class Built extends Holder {
		private Built() {
		}
	}

	@Test
	public void unboundClassIsBuiltWithInheritedInjections() {
		Built built = Factory.getInstance(Built.class);
		assertSame(Factory.getInstance(IAppAuthService.class), built.service);
		// An unbound class is built anew on each call.
		assertNotSame(built, Factory.getInstance(Built.class));
	}
}
