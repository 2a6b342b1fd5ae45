/*
 * Supplies the stored credentials ("authentications") of the current portlet user, or of a given
 * user id, for each application instance. It also manages those instances ("domains") and their
 * server addresses through the injected auth service, committing each change through the unit of
 * work. CredFunction turns stored credentials into UserAuthentication objects and caches them in
 * two static maps shared by every provider: one keyed by instance and user, one holding each
 * user's set. Lookups check the per-user map first and otherwise query the service, while writes
 * commit first and then evict or swap cache entries. Most read paths print and swallow failures,
 * returning null, while write paths rethrow them as DomainException.
 */
package com.obviro.nva.auth;

import com.obviro.common.binder.Factory;
import com.obviro.common.binder.Inject;
import com.obviro.common.domain.IUnitOfWork;
import com.obviro.nva.function.UserFunction;
import com.obviro.nva.portal.PortalPropsUtil;
import com.obviro.nva.portlet.IAuthPortletUser;
import com.obviro.nvcore.function.Functions;
import com.obviro.nvcore.function.IFunction;
import com.obviro.synergy.dm.auth.IAppAuthService;
import com.obviro.synergy.dm.auth.model.RCAppInstance;
import com.obviro.synergy.dm.auth.model.RCUserCred;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.liferay.portal.service.UserLocalServiceUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.evmevik.portletfaces.context.PortletFacesContext;

public class LiferayAuthProvider implements IAuthProvider {

	/**
	 * Lazily filled by isStandAlone and then reused, shared by all provider instances.
	 */
	protected static Boolean IS_OWARE;


	/**
	 * First-level cache: one authentication per (instance id, user id) pair, filled by
	 * CredFunction and evicted by update, remove and updateDomain.
	 */
	private static final Map<CredKey, IAuthentication> CRED_CACHE = Maps.newConcurrentMap();
	/**
	 * Second-level cache: user id to the set of that user's authentications, created with initial
	 * capacity 64, load factor 0.75 and concurrency level 16; hasCachedAuth treats the mere
	 * presence of a key as proof the user has credentials.
	 */
	private static final Map<Long, Set<IAuthentication>> CRED_CACHE_L2 = new ConcurrentHashMap<Long, Set<IAuthentication>>(64, 0.75f, 16);

	boolean isDebug;

	@Inject
	IAppAuthService service;

	public LiferayAuthProvider() {

	}

	@Override
	public List<IAuthentication> getAuthentication() {
		// Null means either no portlet user or a failed lookup, since any Throwable is printed and
		// turned into null.
		try {
			Long id = this.getPortletContextUserId();

			if (id == null) {
				return null;
			} else {
				return getAuthenticationForUser(id);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Once a user has an L2 entry, that entry is returned as is; remove() drops the entry with the
	 * user's last authentication.
	 */
	public List<IAuthentication> getAuthenticationForUser(long userId) {
		try {
			if (this.hasCachedAuth(userId)) {
				// The copy lets callers change the returned list without touching the shared
				// cached set.
				return Lists.newArrayList(LiferayAuthProvider.CRED_CACHE_L2.get(userId));
			}
			List<RCUserCred> creds = this.service.findCredsForUser(userId);

			if (creds == null || creds.isEmpty()) {
				return null;
			} else {
				// CredFunction fills both caches as a side effect, so the next call for this user
				// is answered from CRED_CACHE_L2.
				return Functions.foreach(creds, CredFunction.instance, true);
			}

		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns null when there is no faces context or reading the user id throws; in the latter
	 * case the context is cleaned up first.
	 */
	private Long getPortletContextUserId() {
		Long userId = null;
		PortletFacesContext context = PortletFacesContext.getInstance();
		if (context != null) {
			try {
				userId = context.getUserId();
			} catch (Exception ee) {
				if (this.isDebug) {
					ee.printStackTrace();
				}
				context.postLifecycleCleanup();
			}
		}
		return userId;
	}

	private boolean hasCachedAuth(long userId) {
		return LiferayAuthProvider.CRED_CACHE_L2.containsKey(userId);
	}

	@Override
	public IAuthentication getAuthentication(long instanceId) {
		Long userId = this.getPortletContextUserId();

		if (userId != null) {
			if (!this.hasCachedAuth(userId)) {
				// Loading all of the user's credentials here fills CRED_CACHE, so the key lookup
				// below usually hits.
				this.getAuthenticationForUser(userId);
			}
			if (LiferayAuthProvider.CRED_CACHE.containsKey(CredKey.get(instanceId, userId))) {
				return LiferayAuthProvider.CRED_CACHE.get(CredKey.get(instanceId, userId));
			}

			// Fallback for a credential not yet in either cache; CredFunction caches it as well.
			RCUserCred cred = this.service.findCredForUser(instanceId, userId);
			if (cred != null) {
				return CredFunction.instance.apply(cred);
			}
		}
		return null;
	}

	@Override
	public List<IAuthPortletUser> getUsersForDomain(long instanceId) {
		// The result is never null: it is empty when the instance has no credentials.
		List<RCUserCred> userCreds = this.service.findUserCredsForInstance(instanceId);
		List<IAuthPortletUser> users = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(userCreds)) {
			for (RCUserCred cred : userCreds) {
				try {
					users.add(UserFunction.getInstance().apply(UserLocalServiceUtil.getUserById(cred.getUserId()), cred.getUsername()));
				} catch (Throwable e) {
					// skip users that cannot be resolved
				}
			}
		}

		return users;
	}

	@Override
	public boolean hasAuthentication() {
		Long userId = this.getPortletContextUserId();
		// With no portlet user, -1 is passed as the id, so the answer comes from the service count
		// for that id.
		return this.hasAuthentication(userId == null ? -1 : userId);
	}

	@Override
	public boolean hasAuthentication(long userId) {
		if (this.hasCachedAuth(userId)) {
			return true;
		}


		if (this.isDebug) {
			System.out.println("hasAuth");
		}

		return this.service.countUserAppInstances(userId) > 0L;
	}

	@Override
	public boolean isMultiDomain() {
		Long userId = this.getPortletContextUserId();
		return this.isMultiDomain(userId == null ? -1 : userId);
	}

	@Override
	public boolean isMultiDomain(long userId) {
		if (this.hasCachedAuth(userId)) {
			// A cached set of two authentications, for example, means two instances and returns
			// true.
			return LiferayAuthProvider.CRED_CACHE_L2.get(userId).size() > 1;
		}


		if (this.isDebug) {
			System.out.println("isMultiDomain");
		}

		return this.service.countUserAppInstances(userId) > 1L;
	}

	@Override
	public void update(IAuthentication auth) throws DomainException {
		try {
			this.service.updateUser(auth.getInstanceId(), auth.getUserId(), auth.getUser(), auth.getPassword());
			// Cache entries are evicted only after a successful commit, so a failed update leaves
			// the cache unchanged.
			Factory.getInstance(IUnitOfWork.class).commit();


			LiferayAuthProvider.CRED_CACHE.remove(CredKey.get(auth.getInstanceId(), auth.getUserId()));

			if (LiferayAuthProvider.CRED_CACHE_L2.containsKey(auth.getUserId())) {
				// Removing before adding swaps out an equal old entry for the new object, because
				// Set.add keeps an existing equal element.
				LiferayAuthProvider.CRED_CACHE_L2.get(auth.getUserId()).remove(auth);
				LiferayAuthProvider.CRED_CACHE_L2.get(auth.getUserId()).add(auth);
			}


		} catch (Throwable t) {
			throw new DomainException(t.getMessage());
		}

	}

	@Override
	public void add(IAuthentication auth) throws DomainException {

		try {
			RCAppInstance instance = this.service.findInstanceById(auth.getInstanceId());
			// Unlike update, the first-level CRED_CACHE entry is left as is here; only an existing
			// L2 set is refreshed.
			instance.addUserCredential(auth.getUserId(), auth.getUser(), auth.getPassword());
			Factory.getInstance(IUnitOfWork.class).commit();



			if (LiferayAuthProvider.CRED_CACHE_L2.containsKey(auth.getUserId())) {
				LiferayAuthProvider.CRED_CACHE_L2.get(auth.getUserId()).remove(auth);
				LiferayAuthProvider.CRED_CACHE_L2.get(auth.getUserId()).add(auth);
			}

		} catch (Throwable e) {
			throw new DomainException(e.getMessage());
		}

	}

	@Override
	public void remove(IAuthentication auth) throws DomainException {
		try {
			RCAppInstance instance = this.service.findInstanceById(auth.getInstanceId());
			instance.removeUser(auth.getUserId());

			this.service.save(instance);
			Factory.getInstance(IUnitOfWork.class).commit();


			LiferayAuthProvider.CRED_CACHE.remove(CredKey.get(auth.getInstanceId(), auth.getUserId()));

			if (LiferayAuthProvider.CRED_CACHE_L2.containsKey(auth.getUserId())) {
				LiferayAuthProvider.CRED_CACHE_L2.get(auth.getUserId()).remove(auth);
				// Two-argument remove drops the mapping only when the set now equals an empty set,
				// i.e. the removed authentication was the user's last one.
				LiferayAuthProvider.CRED_CACHE_L2.remove(auth.getUserId(), Collections.<IAuthentication>emptySet());
			}

		} catch (Exception e) {
			throw new DomainException(e.getMessage());
		}

	}

	@Override
	public synchronized long addDomain(ServerDomain domain) throws DomainException {
		if (domain.getServers() == null || domain.getServers().isEmpty()) {
			throw new DomainException("There are no servers configured for this domain.");
		}


		RCAppInstance instance = new RCAppInstance(domain.getDomainName());
		for (ApplicationServer server : domain.getServers()) {
			instance.addServer(server.getIpAddress());
		}

		try {
			this.service.save(instance);

			Factory.getInstance(IUnitOfWork.class).commit();

		} catch (Throwable t) {
			t.printStackTrace();
			throw new DomainException(t.getMessage());
		}


		// The id is read after commit so that it reflects the saved instance.
		return instance.getId();
	}

	@Override
	public ServerDomain getDomain(long domainId) throws DomainException {
		try {
			// -1 selects the current user's first authentication; a null or empty result throws
			// inside the try and comes out as DomainException.
			if (domainId == -1) {
				List<IAuthentication> auths = this.getAuthentication();
				domainId = auths.get(0).getInstanceId();
			}
			RCAppInstance instance = this.service.findInstanceById(domainId);

			if (instance != null) {
				return this.transform(instance);
			}
		} catch (Exception e) {
			throw new DomainException(e.getMessage(), e);
		}

		throw new DomainException("No server instance exists for: " + domainId);
	}

	@Override
	public List<ServerDomain> getSystemDomains() {
		List<ServerDomain> retDomains = Lists.newArrayList();

		List<RCAppInstance> instances = this.service.findAllInstances();

		try {
			for (RCAppInstance instance : instances) {
				retDomains.add(this.transform(instance));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retDomains;
	}

	@Override
	public void removeDomain(ServerDomain domain) throws DomainException {



		try {

			//check assigned users
			if (this.service.countUsersForAppInstance(domain.getDomainId()) > 0L) {
				// This exception is caught below and rethrown with the same message.
				throw new DomainException("There are currently users assigned to this domain.");
			}

			this.service.delete(this.service.findInstanceById(domain.getDomainId()));

		} catch (Exception e) {
			throw new DomainException(e.getMessage());
		}


	}

	@Override
	public void updateDomain(ServerDomain domain) throws DomainException {
		try {
			RCAppInstance instance = this.service.findInstanceById(domain.getDomainId());

			instance.setName(domain.getDomainName());

			// Servers are replaced wholesale rather than merged with the existing list.
			instance.clearServers();

			for (ApplicationServer server : domain.getServers()) {
				instance.addServer(server.getIpAddress());
			}

			this.service.save(instance);

			Factory.getInstance(IUnitOfWork.class).commit();

			// Cache cleanup failing after the commit must not fail the update. The concurrent L2 map
			// allows removals while it is iterated; the credential keys are copied first.
			try {
				// drop the cached authentications of this domain's users, then their cached credentials
				for (Map.Entry<Long, Set<IAuthentication>> entry : LiferayAuthProvider.CRED_CACHE_L2.entrySet()) {
					for (IAuthentication auth : entry.getValue()) {
						if (auth.getInstanceId() == domain.getDomainId()) {
							// The user's whole set is dropped, including authentications for other
							// domains, so their next lookup reloads everything from the service.
							LiferayAuthProvider.CRED_CACHE_L2.remove(entry.getKey());
						}
					}
				}
				if (LiferayAuthProvider.CRED_CACHE.size() > 0) {
					List<CredKey> keys = Lists.newArrayList(LiferayAuthProvider.CRED_CACHE.keySet());

					for (CredKey key : keys) {
						// Updating domain 3, for example, removes key (3, 7), and also (4, 7) if
						// user 7's L2 entry was just dropped, keeping the two caches consistent.
						if (key.domainId == domain.getDomainId() || !LiferayAuthProvider.CRED_CACHE_L2.containsKey(key.userId)) {
							LiferayAuthProvider.CRED_CACHE.remove(key);
						}
					}
				}
			} catch (Throwable t) {
				//throw away
				t.printStackTrace();
			}


		} catch (Throwable t) {
			throw new DomainException(t.getMessage());
		}
	}


	private ServerDomain transform(RCAppInstance instance) throws Exception {
		ServerDomain sd = new ServerDomain(instance.getId(), instance.getName());

		// The number of assigned users is the instance's credential count.
		sd.setUsersAssigned(instance.getCredentials().size());

		long count = 0;
		// Servers get sequential ids starting at 0, in the instance's list order: two addresses
		// become servers 0 and 1.
		for (String s : instance.getServers()) {
			sd.addServer(new ApplicationServer(count, s));
			count++;
		}

		return sd;

	}

	@Override
	public boolean isStandAlone() {

		if (LiferayAuthProvider.IS_OWARE == null) {
			// True when the portal property is set; the result is computed once and then reused.
			LiferayAuthProvider.IS_OWARE = PortalPropsUtil.get("oware.appserver.ip") != null;
		}

		return LiferayAuthProvider.IS_OWARE;
	}


	/**
	 * Converts a stored credential to an authentication, reusing the cached object when one exists
	 * for the same instance and user.
	 */
	public static class CredFunction implements IFunction<RCUserCred, IAuthentication> {

		static final CredFunction instance = new CredFunction();

		@Override
		public IAuthentication apply(RCUserCred from) {
			try {

				if (LiferayAuthProvider.CRED_CACHE.containsKey(CredKey.get(from))) {
					return LiferayAuthProvider.CRED_CACHE.get(CredKey.get(from));
				}

				String[] servers = from.getRCInstance().getServers().toArray(new String[0]);

				UserAuthentication auth = UserAuthentication.create(from.getInstanceId(), from.getUserId(), from.getUsername(), from.getPassword(), servers, from.getRCInstance().getName());
				auth.credId = from.getId();

				// putIfAbsent followed by get makes concurrent callers for the same user add to
				// one shared set.
				LiferayAuthProvider.CRED_CACHE_L2.putIfAbsent(from.getUserId(), Sets.<IAuthentication>newConcurrentHashSet());
				LiferayAuthProvider.CRED_CACHE_L2.get(from.getUserId()).add(auth);

				// Put into CRED_CACHE last, after the L2 set already holds the object.
				LiferayAuthProvider.CRED_CACHE.put(CredKey.get(from), auth);

				return auth;
			} catch (Throwable t) {
				t.printStackTrace();
				// A failed conversion yields null instead of an exception.
				return null;
			}
		}



	}

	@Override
	public boolean hasAuthenticationChanged(long userId) {
		// Always reports a change, whatever the user id.
		return true;
	}

	/**
	 * Value key for CRED_CACHE: two keys are equal when both domain id and user id match, so new
	 * instances can be built for each lookup.
	 */
	static class CredKey {
		long domainId;
		long userId;

		CredKey(long domainId, long userId) {
			this.domainId = domainId;
			this.userId = userId;
		}

		static CredKey get(long domainId, long userId) {
			return new CredKey(domainId, userId);
		}

		static CredKey get(RCUserCred creds) {
			// Uses the id of the credential's linked instance, not its own instance id field.
			return new CredKey(creds.getRCInstance().getId(), creds.getUserId());
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds each long into an int; for domain 2 and user 5: 31*1+2 = 33, then 31*33+5 =
			// 1028.
			result = prime * result + (int) (this.domainId ^ (this.domainId >>> 32));
			result = prime * result + (int) (this.userId ^ (this.userId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			CredKey other = (CredKey) obj;
			if (this.domainId != other.domainId) {
				return false;
			}
			if (this.userId != other.userId) {
				return false;
			}
			return true;
		}

	}

}
