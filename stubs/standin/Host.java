// Stand-in for the Liferay 6.1 portal itself: boots the in-memory host, deploys the hook and plays the portal's request flows.
package standin;

import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.events.Action;
import com.liferay.portal.kernel.events.SimpleAction;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.messaging.*;
import com.liferay.portal.kernel.messaging.sender.DefaultMessageSender;
import com.liferay.portal.kernel.messaging.sender.DirectSynchronousMessageSender;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.model.*;
import com.liferay.portal.security.auth.*;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.security.permission.PermissionThreadLocal;
import com.liferay.portal.service.*;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portal.util.PortalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.event.*;
import javax.servlet.http.*;

import org.hsqldb.jdbc.JDBCDataSource;

public final class Host {

	public static final String LIVE_USERS = DestinationNames.LIVE_USERS;
	public static final String PHASE_LISTENERS = "faces-config.phase-listener";
	public static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	public static final String LOOPBACK = "127.0.0.1";
	public static final Map<String, List<Object>> hooks = Collections.synchronizedMap(new TreeMap<String, List<Object>>());
	public static final List<String> liveUsersMessages = new CopyOnWriteArrayList<>();
	public static volatile Map<String, String[]> lastFailureHeaders;

	private static final List<String> HOOK_KEYS = Arrays.asList("application.startup.events", "servlet.service.events.pre",
			"login.events.post", "auto.login.hooks", "auth.failure");
	private static boolean booted;
	private static MessageBus bus;
	private static JDBCDataSource dataSource;

	private Host() {
	}

	public static synchronized void boot() throws Exception {
		if (booted) {
			shutdown();
		}
		Store.reset();
		hooks.clear();
		liveUsersMessages.clear();
		lastFailureHeaders = null;
		PortalBeanLocatorUtil.setBeanLocator(Services.INSTANCE);
		ReferenceRegistry.releaseReferences();
		Services.install();
		bus = new DefaultMessageBus();
		SynchronousDestination liveUsers = new SynchronousDestination();
		liveUsers.setName(LIVE_USERS);
		liveUsers.open();
		bus.addDestination(liveUsers);
		DefaultMessageSender sender = new DefaultMessageSender();
		sender.setMessageBus(bus);
		DirectSynchronousMessageSender syncSender = new DirectSynchronousMessageSender();
		syncSender.setMessageBus(bus);
		MessageBusUtil.init(bus, sender, syncSender);
		if (dataSource == null) {
			dataSource = new JDBCDataSource();
			dataSource.setUrl("jdbc:hsqldb:mem:lportal");
			dataSource.setUser("SA");
		}
		new InfrastructureUtil().setDataSource(dataSource);
		PortalLifecycleUtil.flushInits();
		Store.seed();
		CompanyThreadLocal.setCompanyId(companyId());
		booted = true;
	}

	public static synchronized void shutdown() throws Exception {
		PortalLifecycleUtil.flushDestroys();
		bus.shutdown(true);
		booted = false;
	}

	public static long companyId() {
		return PortalUtil.getDefaultCompanyId();
	}

	public static long userId(String screenName) throws Exception {
		return UserLocalServiceUtil.getUserIdByScreenName(companyId(), screenName);
	}

	public static long guestGroupId() throws Exception {
		return GroupLocalServiceUtil.getGroup(companyId(), "Guest").getGroupId();
	}

	public static long defaultPlid() throws Exception {
		return LayoutLocalServiceUtil.getDefaultPlid(guestGroupId(), false);
	}

	public static void setProperty(String key, String value) {
		if (value == null) {
			Store.props.remove(key);
		} else {
			Store.props.setProperty(key, value);
		}
	}

	public static void registerPortlet(String portletId, String displayName, boolean instanceable) {
		Services.registerPortlet(portletId, displayName, instanceable);
	}

	public static long addUser(String screenName, String password, String firstName, String lastName, String... roleNames)
			throws Exception {
		long[] roleIds = new long[roleNames.length];
		for (int i = 0; i < roleIds.length; i++) {
			roleIds[i] = RoleLocalServiceUtil.getRole(companyId(), roleNames[i]).getRoleId();
		}
		return UserLocalServiceUtil.addUser(0, companyId(), false, password, password, false, screenName, screenName + "@liferay.com", 0,
				"", Locale.US, firstName, "", lastName, 0, 0, true, Calendar.JANUARY, 1, 1970, "", new long[] {guestGroupId()}, null,
				roleIds, null, false, new ServiceContext()).getUserId();
	}

	public static long addOrganization(String name, boolean site, long... userIds) throws Exception {
		long orgId = OrganizationLocalServiceUtil.addOrganization(userId("admin"), 0, name, "regular-organization", true, 0, 0, 12017,
				"", site, new ServiceContext()).getOrganizationId();
		UserLocalServiceUtil.addOrganizationUsers(orgId, userIds);
		return orgId;
	}

	private static String read(String file, String resource) throws Exception {
		java.io.InputStream in = new File(file).isFile() ? new FileInputStream(file)
				: Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalStateException("Cannot find " + new File(file).getAbsolutePath() + " nor the resource " + resource);
		}
		try (Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	private static List<String> elements(String xml, String tag) {
		List<String> found = new ArrayList<>();
		for (Matcher m = Pattern.compile("<" + tag + ">\\s*([^<\\s]+)\\s*</" + tag + ">").matcher(xml); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}

	private static Object instance(String className) throws Exception {
		return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader()).newInstance();
	}

	/**
	 * This does less than the portal's hook deployer, which also handles custom JSPs, services and
	 * language properties. Only the first portal-properties entry of liferay-hook.xml is read, and
	 * by a regular expression. Only the phase-listener classes of faces-config.xml are loaded.
	 */
	public static synchronized void deploy() throws Exception {
		hooks.clear();
		String hookXml = read("src/main/webapp/WEB-INF/liferay-hook.xml", "WEB-INF/liferay-hook.xml");
		String propsName = elements(hookXml, "portal-properties").get(0);
		Properties hookProps = new Properties();
		hookProps.load(new StringReader(read("src/main/resources/" + propsName, propsName)));
		for (String key : new TreeSet<>(hookProps.stringPropertyNames())) {
			boolean listener = key.startsWith("value.object.listener.");
			if (!listener && !HOOK_KEYS.contains(key)) {
				Store.props.setProperty(key, hookProps.getProperty(key));
				continue;
			}
			for (String className : hookProps.getProperty(key).split(",")) {
				Object hook = instance(className);
				hooks.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(hook);
				if (listener) {
					Store.listeners(key.substring(key.lastIndexOf('.') + 1)).add((ModelListener<?>) hook);
				}
			}
		}
		String facesConfig = read("src/main/resources/META-INF/faces-config.xml", "META-INF/faces-config.xml");
		for (String className : elements(facesConfig, "phase-listener")) {
			hooks.computeIfAbsent(PHASE_LISTENERS, k -> new CopyOnWriteArrayList<>()).add(instance(className));
		}
		for (Company company : CompanyLocalServiceUtil.getCompanies(-1, -1)) {
			CompanyThreadLocal.setCompanyId(company.getCompanyId());
			for (Object action : hooks("application.startup.events")) {
				((SimpleAction) action).run(new String[] {String.valueOf(company.getCompanyId())});
			}
		}
		CompanyThreadLocal.setCompanyId(companyId());
	}

	public static List<Object> hooks(String key) {
		List<Object> list = hooks.get(key);
		return list == null ? Collections.emptyList() : list;
	}

	public static HttpServletRequest request(String... params) {
		return Web.request(false, LOOPBACK, USER_AGENT, Web.session(), params);
	}

	public static long autoLogin(HttpServletRequest req, HttpServletResponse res) throws Exception {
		for (Object hook : hooks("auto.login.hooks")) {
			String[] credentials = ((AutoLogin) hook).login(req, res);
			if (req.getAttribute(AutoLogin.AUTO_LOGIN_REDIRECT) != null) {
				res.sendRedirect((String) req.getAttribute(AutoLogin.AUTO_LOGIN_REDIRECT));
				return 0;
			}
			long userId = credentials != null && credentials.length == 3 && Validator.isNotNull(credentials[1])
					? GetterUtil.getLong(credentials[0]) : 0;
			User user = userId > 0 ? UserLocalServiceUtil.fetchUser(userId) : null;
			if (user != null && !user.isLockout()) {
				loginUser(req, res, userId);
				return userId;
			}
		}
		return 0;
	}

	public static long signIn(HttpServletRequest req, HttpServletResponse res, String screenName, String password) throws Exception {
		long userId = autoLogin(req, res);
		User user = userId > 0 || screenName == null ? null : UserLocalServiceUtil.fetchUserByScreenName(companyId(), screenName);
		if (user == null) {
			return userId;
		}
		// Only this hash comparison decides the password; none of the portal's auth.pipeline.pre
		// authenticators run.
		if (!Services.hash(password).equals(user.getPassword())) {
			Map<String, String[]> headers = new HashMap<>();
			for (Enumeration<?> e = req.getHeaderNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				headers.put(name.toLowerCase(), new String[] {req.getHeader(name)});
			}
			@SuppressWarnings("unchecked")
			Map<String, String[]> parameters = new HashMap<>(req.getParameterMap());
			parameters.put("remoteAddr", new String[] {req.getRemoteAddr()});
			lastFailureHeaders = headers;
			for (Object hook : hooks("auth.failure")) {
				((AuthFailure) hook).onFailureByScreenName(companyId(), screenName, headers, parameters);
			}
			user.setFailedLoginAttempts(user.getFailedLoginAttempts() + 1);
			user.setLastFailedLoginDate(new Date());
			UserLocalServiceUtil.updateUser(user);
			return 0;
		}
		if (user.isLockout() || !user.isActive()) {
			return 0;
		}
		loginUser(req, res, user.getUserId());
		return user.getUserId();
	}

	private static void loginUser(HttpServletRequest req, HttpServletResponse res, long userId) throws Exception {
		if (GetterUtil.getBoolean(Store.props.getProperty("users.update.last.login"))) {
			UserLocalServiceUtil.updateLastLogin(userId, req.getRemoteAddr());
		}
		req.getSession().setAttribute("USER_ID", userId);
		req.setAttribute("USER_ID", userId);
		for (Object action : hooks("login.events.post")) {
			((Action) action).run(req, res);
		}
		// Sent after the login.events.post hooks: the real destination is asynchronous, so its listeners see their effects.
		liveUsers("signIn", userId, req.getSession(), req);
	}

	public static void signOut(HttpServletRequest req) {
		if (req.getSession().getAttribute("USER_ID") != null) {
			liveUsers("signOut", (Long) req.getSession().getAttribute("USER_ID"), req.getSession(), null);
		}
		req.getSession().invalidate();
		req.removeAttribute("USER_ID");
	}

	private static void liveUsers(String command, long userId, HttpSession session, HttpServletRequest req) {
		if (!GetterUtil.getBoolean(Store.props.getProperty("live.users.enabled"))) {
			return;
		}
		JSONObject json = JSONFactoryUtil.createJSONObject();
		json.put("command", command);
		json.put("companyId", companyId());
		json.put("userId", userId);
		json.put("sessionId", session.getId());
		if (req != null) {
			json.put("remoteAddr", req.getRemoteAddr());
			json.put("remoteHost", req.getRemoteHost());
			json.put("userAgent", req.getHeader("User-Agent"));
		}
		String payload = json.toString();
		liveUsersMessages.add(payload);
		MessageBusUtil.sendMessage(LIVE_USERS, payload);
	}

	public static ThemeDisplay themeDisplay(long userId, long plid) throws Exception {
		User user = userId > 0 ? UserLocalServiceUtil.getUserById(userId) : UserLocalServiceUtil.getDefaultUser(companyId());
		Layout layout = LayoutLocalServiceUtil.getLayout(plid > 0 ? plid : defaultPlid());
		String ctx = PortalUtil.getPathContext();
		String portalURL = PortalUtil.getPortalURL(Store.props.getProperty("web.server.host"), PortalUtil.getPortalPort(false), false);
		// Only some ThemeDisplay fields are filled, where the portal's ServicePreAction sets many
		// more, so any other getter keeps its default.
		ThemeDisplay td = new ThemeDisplay();
		td.setPortalURL(portalURL);
		td.setPathContext(ctx);
		td.setPathImage(ctx + "/image");
		td.setCompany(CompanyLocalServiceUtil.getCompany(companyId()));
		td.setUser(user);
		td.setSignedIn(!user.isDefaultUser());
		td.setLayout(layout);
		td.setPlid(layout.getPlid());
		td.setLayoutTypePortlet((LayoutTypePortlet) layout.getLayoutType());
		td.setScopeGroupId(layout.getGroupId());
		td.setLocale(user.getLocale());
		td.setPermissionChecker(PermissionCheckerFactoryUtil.create(user));
		td.setURLHome(portalURL + ctx + Store.props.getProperty("layout.friendly.url.public.servlet.mapping")
				+ GroupLocalServiceUtil.getGroup(guestGroupId()).getFriendlyURL());
		td.setURLControlPanel(ctx + Store.props.getProperty("layout.friendly.url.private.group.servlet.mapping")
				+ "/control_panel?doAsGroupId=" + layout.getGroupId() + "&refererPlid=" + layout.getPlid());
		return td;
	}

	/**
	 * Unlike the portal's main servlet, serving here only builds a ThemeDisplay, runs the
	 * servlet.service.events.pre hooks and returns any redirect; no page is rendered.
	 */
	public static String serve(HttpServletRequest req, HttpServletResponse res, long plid, String currentURL) throws Exception {
		long userId = PortalUtil.getUserId(req);
		ThemeDisplay td = themeDisplay(userId, plid);
		req.setAttribute("THEME_DISPLAY", td);
		req.setAttribute("CURRENT_URL", currentURL);
		CompanyThreadLocal.setCompanyId(companyId());
		PrincipalThreadLocal.setName(userId > 0 ? String.valueOf(userId) : null);
		PermissionThreadLocal.setPermissionChecker(td.getPermissionChecker());
		try {
			for (Object action : hooks("servlet.service.events.pre")) {
				((Action) action).run(req, res);
			}
		} finally {
			PrincipalThreadLocal.setName(null);
			PermissionThreadLocal.setPermissionChecker(null);
		}
		return Web.redirect(res);
	}

	public static Faces faces(long userId, long plid, String portletId, Callable<?> work) throws Exception {
		HttpSession session = Web.session();
		if (userId > 0) {
			session.setAttribute("USER_ID", userId);
		}
		HttpServletRequest req = Web.request(true, LOOPBACK, USER_AGENT, session);
		ThemeDisplay td = themeDisplay(userId, plid);
		Web.of(req).portletId = portletId;
		req.setAttribute("THEME_DISPLAY", td);
		req.setAttribute("PORTLET_ID", portletId);
		CompanyThreadLocal.setCompanyId(companyId());
		Faces faces = new Faces(req);
		for (Object l : hooks(PHASE_LISTENERS)) {
			faces.lifecycle.addPhaseListener((PhaseListener) l);
		}
		List<PhaseListener> listeners = new ArrayList<>(Arrays.asList(faces.lifecycle.getPhaseListeners()));
		PrincipalThreadLocal.setName(null);
		org.evmevik.liferayadapter.PermissionThreadLocal.setPermissionChecker(null);
		try {
			// Every phase from RESTORE_VIEW to RENDER_RESPONSE runs, and the work runs in
			// INVOKE_APPLICATION. JSF instead goes straight from RESTORE_VIEW to RENDER_RESPONSE
			// on an initial request, and skips the remaining phases after renderResponse or
			// responseComplete.
			for (int i = 1; i < PhaseId.VALUES.size(); i++) {
				PhaseEvent event = new PhaseEvent(faces, (PhaseId) PhaseId.VALUES.get(i), faces.lifecycle);
				phase(listeners, event, true);
				faces.result = event.getPhaseId() == PhaseId.INVOKE_APPLICATION && work != null ? work.call() : faces.result;
				Collections.reverse(listeners);
				phase(listeners, event, false);
				Collections.reverse(listeners);
			}
		} finally {
			faces.release();
			PrincipalThreadLocal.setName(null);
			org.evmevik.liferayadapter.PermissionThreadLocal.setPermissionChecker(null);
		}
		return faces;
	}

	private static void phase(List<PhaseListener> listeners, PhaseEvent event, boolean before) {
		for (PhaseListener l : listeners) {
			if (l.getPhaseId() == PhaseId.ANY_PHASE || l.getPhaseId() == event.getPhaseId()) {
				if (before) {
					l.beforePhase(event);
				} else {
					l.afterPhase(event);
				}
			}
		}
	}
}
