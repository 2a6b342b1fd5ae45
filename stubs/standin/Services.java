// Stand-in for Liferay 6.1's services and host utils: one proxy answers every *LocalService/*Service interface and the
// Portal, Props, PrefsProps, Language, BrowserSniffer, JSONFactory, ... utils, all computed from the Store.
package standin;

import static standin.Store.*;

import com.liferay.portal.*;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.BeanLocatorException;
import com.liferay.portal.kernel.configuration.Filter;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.*;
import com.liferay.portal.kernel.language.*;
import com.liferay.portal.kernel.servlet.*;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.model.*;
import com.liferay.portal.security.permission.*;
import com.liferay.portal.service.*;
import com.liferay.portal.service.permission.*;
import com.liferay.portal.util.*;
import com.liferay.portlet.*;
import com.liferay.portlet.documentlibrary.util.*;
import com.liferay.portlet.journal.model.JournalArticle;
import com.liferay.util.PwdGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Puts one dynamic proxy handler behind the portal's static utility holders and behind every bean
 * name that is an interface ending in Service, and answers each call from the in-memory Store.
 * invoke sends browser sniffing and PrefsProps calls to their own helpers, matches other calls by
 * "Entity.method/argumentCount" in call, and falls back to create, add, update, delete, get and
 * fetch handling by naming pattern in crud. Stored rows are wrapped as Model views, and save
 * assigns missing keys and fires the before and after listener events. install must run before
 * code reads the utils.
 */
final class Services implements InvocationHandler, BeanLocator {

	static final Services INSTANCE = new Services();
	private static final Object NONE = Model.NONE;
	private static final String[] BROWSERS = {"isChrome;chrome;chrome/", "isFirefox;^(?!.*(compatible|webkit|trident)).*firefox;firefox/",
			"isIe;msie|trident;msie ", "isOpera;opera;opera/", "isWebKit;applewebkit|khtml;applewebkit/",
			"isMozilla;^(?!.*(compatible|webkit|trident)).*mozilla;rv:", "isGecko;^(?!.*like gecko).*gecko;rv:"};
	private static String computerAddress = InetAddress.getLoopbackAddress().getHostAddress();
	private final Map<String, Object> beans = new ConcurrentHashMap<>();

	private static <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(Services.class.getClassLoader(), new Class<?>[] {type}, INSTANCE));
	}

	static void install() {
		try {
			computerAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
		}
		new PortalUtil().setPortal(proxy(Portal.class));
		PropsUtil.setProps(proxy(Props.class));
		new PrefsPropsUtil().setPrefsProps(proxy(PrefsProps.class));
		new LanguageUtil().setLanguage(proxy(Language.class));
		new BrowserSnifferUtil().setBrowserSniffer(proxy(BrowserSniffer.class));
		new PermissionCheckerFactoryUtil().setPermissionCheckerFactory(proxy(PermissionCheckerFactory.class));
		new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(proxy(PortletPreferencesFactory.class));
		new PortletPermissionUtil().setPortletPermission(proxy(PortletPermission.class));
		new HtmlUtil().setHtml(proxy(Html.class));
		new HttpUtil().setHttp(proxy(Http.class));
		new DLProcessorRegistryUtil().setDLProcessorRegistry(proxy(DLProcessorRegistry.class));
		new ImageProcessorUtil().setImageProcessor(proxy(ImageProcessor.class));
		new JSONFactoryUtil().setJSONFactory(proxy(JSONFactory.class));
	}

	public ClassLoader getClassLoader() {
		return Services.class.getClassLoader();
	}

	/**
	 * The bean name listing, type lookup and lookup by type all throw here, whereas Liferay's bean
	 * locator answers them from its bean context.
	 */
	public String[] getNames() {
		throw new UnsupportedOperationException("BeanLocator.getNames");
	}

	public Class<?> getType(String name) {
		throw new UnsupportedOperationException("BeanLocator.getType");
	}

	public <T> Map<String, T> locate(Class<T> type) {
		throw new UnsupportedOperationException("BeanLocator.locate(Class)");
	}

	/**
	 * Unlike Liferay's locator, which also serves beans that are not services, such as persistence
	 * classes, this stub serves only interfaces whose name ends in Service and throws
	 * BeanLocatorException for any other name.
	 */
	public Object locate(String name) {
		return beans.computeIfAbsent(name, n -> {
			try {
				Class<?> c = Class.forName(n, false, getClassLoader());
				if (c.isInterface() && n.endsWith("Service")) {
					return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {c}, this);
				}
			} catch (ClassNotFoundException e) {
			}
			throw new BeanLocatorException("The host stand-in serves no bean named " + n);
		});
	}

	public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
		Class<?> itf = proxy.getClass().getInterfaces()[0];
		String n = m.getName();
		int c = a == null ? 0 : a.length;
		if (m.getDeclaringClass() == Object.class) {
			return n.equals("equals") ? proxy == a[0] : n.equals("hashCode") ? System.identityHashCode(proxy) : "standin:" + itf.getName();
		}
		String e = itf.getSimpleName().replaceFirst("(Local)?Service$", "");
		try {
			Object r = e.equals("BrowserSniffer") ? sniff(n, String.valueOf(((HttpServletRequest) a[0]).getHeader("User-Agent")).toLowerCase())
					: e.equals("PrefsProps") ? prefsProps(n, a, m.getReturnType()) : call(e, n + "/" + c, a, m);
			r = r == NONE ? crud(e, n, c, a) : r;
			if (r != NONE) {
				return Model.ret(m.getReturnType(), r);
			}
		} catch (InvocationTargetException x) {
			throw x.getCause();
		}
		// Any method that no helper answered ends here with UnsupportedOperationException, whereas
		// the real services and utils implement every method of their interfaces.
		throw new UnsupportedOperationException(itf.getSimpleName() + "." + n);
	}

	static Object model(String entity, Map<String, Object> row) {
		return row == null ? null : Model.of(type(entity), "Portlet".equals(entity) ? row : new HashMap<>(row));
	}

	static List<Object> models(String entity, Collection<Map<String, Object>> rows) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			list.add(model(entity, r));
		}
		return list;
	}

	/**
	 * When the guessed NoSuch…Exception class cannot be loaded or built, this throws a plain
	 * PortalException, while the real services throw the specific NoSuch exception for the entity.
	 */
	static <T> T need(String entity, T found, Object key) throws PortalException {
		if (found != null) {
			return found;
		}
		String name = type(entity).getPackage().getName().replaceFirst("\\.(kernel\\.repository\\.)?model", ".NoSuch");
		try {
			throw (PortalException) Class.forName(name + entity.replaceFirst("^(DL|Journal)", "") + "Exception")
					.getConstructor(String.class).newInstance("No " + entity + " exists with the key " + key);
		} catch (ReflectiveOperationException e) {
			throw new PortalException("No " + entity + " exists with the key " + key);
		}
	}

	private static Object one(String entity, Object key, Object... kv) throws PortalException {
		return need(entity, model(entity, first(entity, kv)), key);
	}

	static Object save(Object model) throws Exception {
		Model h = Model.of(model);
		boolean isNew = Boolean.TRUE.equals(h.p.get("#new"));
		fire(isNew ? "onBeforeCreate" : "onBeforeUpdate", model);
		if (h.pk() == null) {
			h.p.put(pkName(h.kind), next());
		}
		table(h.kind).put(((Number) h.pk()).longValue(), "Portlet".equals(h.kind) ? h.p : h.row());
		h.p.put("#new", false);
		fire(isNew ? "onAfterCreate" : "onAfterUpdate", model);
		return model;
	}

	private static Object crud(String e, String n, int c, Object[] a) throws Exception {
		Map<Long, Map<String, Object>> t = table(e);
		if (n.equals("create" + e) && c == 1) {
			return Model.of(type(e), map(pkName(e), a[0], "#new", true));
		}
		if ((n.equals("add" + e) || n.equals("update" + e)) && (c == 1 || c == 2) && Model.is(a[0])) {
			return save(a[0]);
		}
		if (n.equals("delete" + e) && c == 1) {
			Object m = Model.is(a[0]) ? a[0] : need(e, model(e, t.get(a[0])), a[0]);
			fire("onBeforeRemove", m);
			t.remove(((Number) Model.of(m).pk()).longValue());
			fire("onAfterRemove", m);
			return m;
		}
		if ((n.matches("get" + e + "(ById)?") || n.equals("fetch" + e)) && c == 1 && a[0] instanceof Long) {
			Object m = model(e, t.get(a[0]));
			return n.startsWith("get") ? need(e, m, a[0]) : m;
		}
		String all = "get" + e.replaceFirst("y$", "ie") + "s";
		if (n.equals(all) && c == 2) {
			return models(e, range(find(e), (Integer) a[0], (Integer) a[1]));
		}
		return n.equals(all + "Count") && c == 0 ? t.size() : NONE;
	}

	static <T> List<T> range(List<T> list, int start, int end) {
		return start < 0 || end < 0 ? list : new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(end, list.size())));
	}

	static String hash(String password) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
		return java.util.Base64.getEncoder().encodeToString(d);
	}

	static Map<String, Object> role(Object companyId, String name) {
		for (Map<String, Object> r : find("Role", "companyId", companyId)) {
			if (((String) r.get("name")).equalsIgnoreCase(name)) {
				return r;
			}
		}
		return null;
	}

	static Map<String, Object> addGroup(long companyId, long creator, String className, long classPK, String name, String url,
			boolean site) {
		Map<String, Object> g = put("Group", "companyId", companyId, "creatorUserId", creator, "classNameId", classNameId(className),
				"classPK", classPK, "name", name, "description", "", "type", 1, "friendlyURL", url, "site", site, "active", true);
		for (boolean priv : new boolean[] {true, false}) {
			put("LayoutSet", "groupId", g.get("groupId"), "companyId", companyId, "privateLayout", priv, "themeId", "classic",
					"colorSchemeId", "01", "settings", "");
		}
		return g;
	}

	static Map<String, Object> newUser(long companyId, String screenName, String password, String email, String first, String last,
			boolean defaultUser) throws Exception {
		long userId = next();
		screenName = screenName == null ? String.valueOf(userId) : screenName;
		Map<String, Object> u = put("User", "userId", userId, "companyId", companyId, "createDate", new Date(), "defaultUser",
				defaultUser, "contactId", next(), "password", hash(password), "passwordEncrypted", true, "screenName", screenName,
				"emailAddress", email, "languageId", "en_US", "timeZoneId", "UTC", "firstName", first, "middleName", "", "lastName", last,
				"jobTitle", "", "male", true, "loginIP", "", "agreedToTermsOfUse", !defaultUser, "status", 0);
		addGroup(companyId, userId, "com.liferay.portal.model.User", userId, String.valueOf(userId), "/" + screenName, false);
		return u;
	}

	static void registerPortlet(String portletId, String displayName, boolean instanceable) {
		String root = PortletConstants.getRootPortletId(portletId);
		Map<String, Object> modes = new LinkedHashMap<>();
		modes.put("text/html", new TreeSet<>(Collections.singleton("view")));
		put("Portlet", "portletId", portletId, "companyId", 0L, "portletName", root.replaceFirst("_WAR_.*", ""), "displayName",
				displayName, "instanceable", instanceable, "active", true, "system", false, "initParams", new LinkedHashMap<>(),
				"portletModes", modes);
	}

	static Object portlet(String portletId) {
		Map<String, Object> r = first("Portlet", "portletId", portletId);
		Map<String, Object> root = first("Portlet", "portletId", PortletConstants.getRootPortletId(portletId));
		if (r == null && root != null) {
			r = new HashMap<>(root);
			r.remove("id");
			r.put("portletId", portletId);
			insert("Portlet", r);
		}
		return model("Portlet", r);
	}

	static Layout addLayout(long groupId, boolean priv, long parentLayoutId, String name, String url, String type, boolean hidden)
			throws Exception {
		long layoutId = 1;
		int priority = 0;
		for (Map<String, Object> l : find("Layout", "groupId", groupId, "privateLayout", priv)) {
			layoutId = Math.max(layoutId, lng(l, "layoutId") + 1);
			priority += lng(l, "parentLayoutId") == parentLayoutId ? 1 : 0;
		}
		url = url == null || url.isEmpty() ? "/" + layoutId : url;
		if (!url.matches("/[^/]+(/[^/]+)*")) {
			throw new LayoutFriendlyURLException(url.startsWith("/") ? LayoutFriendlyURLException.ADJACENT_SLASHES
					: LayoutFriendlyURLException.DOES_NOT_START_WITH_SLASH);
		} else if (first("Layout", "groupId", groupId, "privateLayout", priv, "friendlyURL", url) != null) {
			throw new LayoutFriendlyURLException(LayoutFriendlyURLException.DUPLICATE);
		}
		Map<String, Object> g = need("Group", table("Group").get(groupId), groupId);
		Layout layout = Model.of(Layout.class, map("#new", true, "groupId", groupId, "companyId", g.get("companyId"), "privateLayout",
				priv, "layoutId", layoutId, "parentLayoutId", parentLayoutId, "type", type, "typeSettings", "", "hidden", hidden,
				"friendlyURL", url, "priority", priority, "createDate", new Date()));
		layout.setName(name, LocaleUtil.getDefault());
		layout.setTitle(name, LocaleUtil.getDefault());
		if ("portlet".equals(type)) {
			((LayoutTypePortlet) layout.getLayoutType()).setLayoutTemplateId(0, props.getProperty("layout.default.template.id"), false);
		}
		save(layout);
		pageCount(groupId, priv);
		return layout;
	}

	private static Object pageCount(long groupId, boolean priv) throws Exception {
		Map<String, Object> set = need("LayoutSet", first("LayoutSet", "groupId", groupId, "privateLayout", priv), groupId);
		set.put("pageCount", find("Layout", "groupId", groupId, "privateLayout", priv).size());
		return model("LayoutSet", set);
	}

	private static List<Object> linked(String entity, String relation, Collection<Long> ids, Object id) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> r : id == null ? find(entity) : find("User")) {
			if (id == null ? ids.contains(r.get(pkName(entity))) : rel(relation + ":" + r.get("userId")).contains(id)) {
				found.add(r);
			}
		}
		return models(entity, found);
	}

	private static Object update(String entity, Object id, Object... kv) throws Exception {
		Map<String, Object> r = need(entity, table(entity).get(id), id);
		r.putAll(map(kv));
		return model(entity, r);
	}

	private static String prop(String key, Object filter) {
		for (String s : filter instanceof Filter ? ((Filter) filter).getSelectors() : new String[0]) {
			if (props.getProperty(key + "[" + s + "]") != null) {
				return props.getProperty(key + "[" + s + "]");
			}
		}
		return props.getProperty(key);
	}

	private static String[] split(String value, String delimiter) {
		return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*" + Pattern.quote(delimiter) + "\\s*");
	}

	private static Object prefsProps(String n, Object[] a, Class<?> rt) throws Exception {
		int i = a != null && a[0] instanceof Long ? 1 : 0;
		if (a == null || !(a[i] instanceof String) || !n.matches("get(String|StringArray|Boolean|Long)")) {
			return NONE;
		}
		long companyId = i > 0 ? (Long) a[0] : 0;
		String value = PortalPreferencesLocalServiceUtil.getPreferences(companyId, companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY).getValue((String) a[i],
				props.getProperty((String) a[i]));
		return n.equals("getStringArray") ? split(value, (String) a[i + 1]) : rt == String.class ? value
				: rt == boolean.class ? GetterUtil.getBoolean(value) : GetterUtil.getLong(value);
	}

	private static Object sniff(String n, String ua) {
		for (String b : BROWSERS) {
			String[] f = b.split(";");
			boolean is = Pattern.compile(f[1]).matcher(ua).find();
			if (n.equals(f[0])) {
				return is;
			} else if (n.equals("getVersion") && is && ua.contains(f[2])) {
				Matcher v = Pattern.compile("[0-9][0-9.]*").matcher(ua.substring(ua.indexOf(f[2]) + f[2].length()));
				return v.lookingAt() ? v.group() : "";
			}
		}
		return n.equals("getVersion") ? "" : NONE;
	}

	/**
	 * The JSONObject given out supports only put, getString, getLong and toString and throws for
	 * every other method, unlike the objects from Liferay's JSONFactory, which implement the whole
	 * interface.
	 */
	private static JSONObject json(org.json.JSONObject o) {
		return (JSONObject) Proxy.newProxyInstance(Services.class.getClassLoader(), new Class<?>[] {JSONObject.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "put":
				o.put((String) a[0], a[1]);
				return p;
			case "getString":
				return o.optString((String) a[0]);
			case "getLong":
				return o.optLong((String) a[0]);
			case "toString":
				return o.toString();
			default:
				throw new UnsupportedOperationException("JSONObject." + m.getName());
			}
		});
	}

	private static String lower(Object s) {
		return s == null ? null : s.toString().trim().toLowerCase();
	}

	@SuppressWarnings("unchecked")
	private Object call(String e, String k, Object[] a, Method m) throws Exception {
		Map<String, Object> r;
		String key;
		switch (e + "." + k) {
		case "User.addUser/27":
			Object companyId = a[1];
			String pw = (Boolean) a[2] ? PwdGenerator.getPassword() : (String) a[3];
			String email = lower(a[7]);
			String sn = lower(a[6]);
			if (!(Boolean) a[2] && !Objects.equals(a[3], a[4])) {
				throw new UserPasswordException(UserPasswordException.PASSWORDS_DO_NOT_MATCH);
			} else if (first("User", "companyId", companyId, "screenName", sn) != null) {
				throw new DuplicateUserScreenNameException(sn);
			}
			r = newUser((Long) companyId, sn, pw, email, (String) a[11], (String) a[13], false);
			r.putAll(map("middleName", a[12], "languageId", LocaleUtil.toLanguageId((Locale) a[10]), "male", a[16], "jobTitle", a[20],
					"birthday", new GregorianCalendar((Integer) a[19], (Integer) a[17], (Integer) a[18]).getTime()));
			for (int i = 21; i <= 23; i++) {
				for (long id : a[i] == null ? new long[0] : (long[]) a[i]) {
					rel(new String[] {"groups:", "orgs:", "roles:"}[i - 21] + r.get("userId")).add(id);
				}
			}
			for (String name : props.getProperty("admin.default.group.names", "").split(",")) {
				rel("groups:" + r.get("userId")).add(lng(first("Group", "companyId", companyId, "name", name.trim()), "groupId"));
			}
			for (String name : props.getProperty("admin.default.role.names", "").split(",")) {
				rel("roles:" + r.get("userId")).add(lng(role(companyId, name.trim()), "roleId"));
			}
			rel("groups:" + r.get("userId")).remove(0L);
			rel("roles:" + r.get("userId")).remove(0L);
			return model("User", r);
		case "User.getUserByScreenName/2":
		case "User.getUserIdByScreenName/2":
		case "User.fetchUserByScreenName/2":
		case "User.getUserByEmailAddress/2":
		case "User.getUserIdByEmailAddress/2":
			r = first("User", "companyId", a[0], k.contains("Email") ? "emailAddress" : "screenName", lower(a[1]));
			if (k.startsWith("fetch")) {
				return model("User", r);
			}
			return k.startsWith("getUserId") ? need("User", r, a[1]).get("userId") : need("User", model("User", r), a[1]);
		case "User.getDefaultUser/1":
		case "User.getDefaultUserId/1":
			r = need("User", first("User", "companyId", a[0], "defaultUser", true), a[0]);
			return k.startsWith("getDefaultUserId") ? r.get("userId") : model("User", r);
		case "User.getCompanyUsers/3":
			return range(models("User", find("User", "companyId", a[0])), (Integer) a[1], (Integer) a[2]);
		case "User.getGroupUsers/1":
			return linked("User", "groups", null, a[0]);
		case "User.getGroupUsersCount/1":
			return linked("User", "groups", null, a[0]).size();
		case "User.hasRoleUser/2":
			return rel("roles:" + a[1]).contains(a[0]);
		case "User.addOrganizationUsers/2":
			for (long userId : (long[]) a[1]) {
				rel("orgs:" + userId).add((Long) a[0]);
			}
			return null;
		// Keywords are matched in memory as substrings of names, screen name and email, and the
		// params argument is ignored, whereas the portal runs a finder query that applies those
		// params. The overload that returns search Hits falls through to NONE and throws.
		case "User.search/7":
			if (m.getReturnType() != List.class) {
				return NONE;
			}
			List<Object> hits = new ArrayList<>();
			String[] words = lower(a[1] == null ? "" : a[1]).split("\\s+");
			for (Map<String, Object> u : find("User", "companyId", a[0], "defaultUser", false)) {
				String text = (u.get("firstName") + " " + u.get("middleName") + " " + u.get("lastName") + " " + u.get("screenName") + " "
						+ u.get("emailAddress")).toLowerCase();
				if ((words[0].isEmpty() || Arrays.stream(words).anyMatch(text::contains)) && ((Integer) a[2] == -1 || eq(u.get("status"), a[2]))) {
					hits.add(model("User", u));
				}
			}
			if (a[6] != null) {
				Collections.sort(hits, (OrderByComparator) a[6]);
			}
			return range(hits, (Integer) a[4], (Integer) a[5]);
		case "User.updateAgreedToTermsOfUse/2":
			return update("User", a[0], "agreedToTermsOfUse", a[1]);
		case "User.updateLastLogin/2":
			r = need("User", table("User").get(a[0]), a[0]);
			return update("User", a[0], "lastLoginDate", r.get("loginDate") == null ? new Date() : r.get("loginDate"), "lastLoginIP",
					r.get("loginIP"), "loginDate", new Date(), "loginIP", a[1], "lastFailedLoginDate", null, "failedLoginAttempts", 0);
		case "User.updatePassword/5":
			if (!Objects.equals(a[1], a[2])) {
				throw new UserPasswordException(UserPasswordException.PASSWORDS_DO_NOT_MATCH);
			}
			return update("User", a[0], "password", hash((String) a[1]), "passwordReset", a[3], "passwordModifiedDate", new Date());
		case "User.updateStatus/2":
			return update("User", a[0], "status", a[1]);
		case "Role.addRole/6":
			if (role(a[1], (String) a[2]) != null) {
				throw new DuplicateRoleException((String) a[2]);
			}
			long roleId = next();
			Role role = Model.of(Role.class, map("#new", true, "roleId", roleId, "companyId", a[1], "classNameId",
					classNameId(Role.class.getName()), "classPK", roleId, "name", a[2], "title", "", "description", "", "type", a[5],
					"subtype", "", "createDate", new Date()));
			if (a[3] != null) {
				role.setTitleMap((Map<Locale, String>) a[3]);
			}
			if (a[4] != null) {
				role.setDescriptionMap((Map<Locale, String>) a[4]);
			}
			return save(role);
		case "Role.fetchRole/2":
			return model("Role", role(a[0], (String) a[1]));
		case "Role.getRole/2":
			return need("Role", model("Role", role(a[0], (String) a[1])), a[1]);
		case "Role.getRoles/1":
			return models("Role", find("Role", "companyId", a[0]));
		case "Role.getUserRoles/1":
			return linked("Role", null, rel("roles:" + a[0]), null);
		case "Role.addUserRoles/2":
			for (long id : (long[]) a[1]) {
				rel("roles:" + a[0]).add(id);
			}
			return null;
		case "UserGroupRole.hasUserGroupRole/3":
			Object rid = a[2] instanceof String ? role(lng(table("User").get(a[0]), "companyId"), (String) a[2]) : a[2];
			return rid != null && rel("ugr:" + a[0] + ":" + a[1]).contains(rid instanceof Map ? ((Map<?, ?>) rid).get("roleId") : rid);
		case "UserGroupRole.addUserGroupRoles/3":
			for (long id : (long[]) a[2]) {
				rel("ugr:" + a[0] + ":" + a[1]).add(id);
			}
			return null;
		case "Company.deleteLogo/1":
			update("Company", a[0], "logoId", 0L);
			return null;
		case "Company.updateLogo/2":
			byte[] image;
			try {
				image = a[1] instanceof File ? FileUtils.readFileToByteArray((File) a[1])
						: a[1] instanceof InputStream ? IOUtils.toByteArray((InputStream) a[1]) : (byte[]) a[1];
			} catch (IOException x) {
				throw new SystemException(x);
			}
			return update("Company", a[0], "logoId", put("Image", "textObj", image, "size", image.length).get("imageId"));
		case "Country.getCountries/0":
			return models("Country", find("Country"));
		case "Group.getGroup/2":
			return one("Group", a[1], "companyId", a[0], "name", a[1]);
		case "Group.getUserGroup/2":
		case "Group.getOrganizationGroup/2":
			key = "com.liferay.portal.model." + (k.startsWith("getUser") ? "User" : "Organization");
			return one("Group", a[1], "companyId", a[0], "classNameId", classNameId(key), "classPK", a[1]);
		case "Group.getCompanyGroup/1":
			return one("Group", a[0], "companyId", a[0], "classNameId", classNameId("com.liferay.portal.model.Company"));
		case "Group.getUserGroups/1":
			return linked("Group", null, rel("groups:" + a[0]), null);
		case "Group.updateFriendlyURL/2":
			return update("Group", a[0], "friendlyURL", a[1]);
		case "Layout.addLayout/11":
			return addLayout((Long) a[1], (Boolean) a[2], (Long) a[3], (String) a[4], (String) a[9], (String) a[7], (Boolean) a[8]);
		case "Layout.getDefaultPlid/1":
		case "Layout.getDefaultPlid/2":
			for (boolean priv : k.endsWith("1") ? new boolean[] {false, true} : new boolean[] {(Boolean) a[1]}) {
				List<Map<String, Object>> roots = find("Layout", "groupId", a[0], "privateLayout", priv, "parentLayoutId", 0L);
				roots.sort((x, y) -> Long.compare(lng(x, "priority"), lng(y, "priority")));
				if (!roots.isEmpty()) {
					return roots.get(0).get("plid");
				}
			}
			return 0L;
		case "Layout.getFriendlyURLLayout/3":
			return one("Layout", a[2], "groupId", a[0], "privateLayout", a[1], "friendlyURL", a[2]);
		case "Layout.getLayouts/2":
			List<Map<String, Object>> layouts = find("Layout", "groupId", a[0], "privateLayout", a[1]);
			layouts.sort((x, y) -> Long.compare(lng(x, "parentLayoutId") * 100000 + lng(x, "priority"),
					lng(y, "parentLayoutId") * 100000 + lng(y, "priority")));
			return models("Layout", layouts);
		case "Layout.updateLayout/4":
			Layout layout = (Layout) one("Layout", a[2], "groupId", a[0], "privateLayout", a[1], "layoutId", a[2]);
			layout.setTypeSettings((String) a[3]);
			return save(layout);
		case "LayoutSet.getLayoutSet/2":
			return one("LayoutSet", a[0], "groupId", a[0], "privateLayout", a[1]);
		case "LayoutSet.updatePageCount/2":
			return pageCount((Long) a[0], (Boolean) a[1]);
		case "Organization.addOrganization/11":
			companyId = lng(table("User").get(a[0]), "companyId");
			if (first("Organization", "companyId", companyId, "name", a[2]) != null) {
				throw new DuplicateOrganizationException((String) a[2]);
			}
			r = put("Organization", "companyId", companyId, "parentOrganizationId", a[1], "name", a[2], "type", a[3], "countryId", a[6],
					"statusId", a[7], "comments", a[8]);
			addGroup((Long) companyId, (Long) a[0], "com.liferay.portal.model.Organization", (Long) r.get("organizationId"),
					(String) a[2], "/" + lower(a[2]).replaceAll("[^a-z0-9]+", "-"), (Boolean) a[9]);
			return model("Organization", r);
		case "Organization.getUserOrganizations/1":
			return linked("Organization", null, rel("orgs:" + a[0]), null);
		case "PasswordPolicy.getDefaultPasswordPolicy/1":
			return one("PasswordPolicy", a[0], "companyId", a[0], "defaultPolicy", true);
		case "PortalPreferences.getPreferences/3":
			key = a[1] + "/" + a[2];
			portalPrefs.computeIfAbsent(key, x -> new LinkedHashMap<>());
			return new Store.Prefs(portalPrefs, key);
		case "PortletPreferences.getPreferences/5":
			key = a[1] + "/" + a[2] + "/" + a[3] + "/" + a[4];
			portletPrefs.computeIfAbsent(key, x -> new LinkedHashMap<>());
			return new Store.Prefs(portletPrefs, key);
		case "PortletPreferences.updatePreferences/5":
			key = a[0] + "/" + a[1] + "/" + a[2] + "/" + a[3];
			portletPrefs.put(key, Store.Prefs.copy(((javax.portlet.PortletPreferences) a[4]).getMap()));
			return Model.of(com.liferay.portal.model.PortletPreferences.class, map("ownerId", a[0], "ownerType", a[1], "plid", a[2],
					"portletId", a[3]));
		case "Portlet.getPortletById/2":
			return portlet((String) a[1]);
		case "Portlet.updatePortlet/4":
			com.liferay.portal.model.Portlet portlet = (com.liferay.portal.model.Portlet) portlet((String) a[1]);
			if (portlet != null) {
				portlet.setRoles((String) a[2]);
				portlet.setActive((Boolean) a[3]);
			}
			return portlet;
		// userId, portletActions and the group and guest permission flags are ignored, and only
		// one row at scope 4 is recorded. Liferay's resource service also grants the default
		// owner, group and guest permissions.
		case "Resource.addResources/8":
			if (first("Resource", "companyId", a[0], "name", a[3], "scope", 4, "primKey", a[4]) == null) {
				put("Resource", "companyId", a[0], "groupId", a[1], "name", a[3], "scope", 4, "primKey", a[4]);
			}
			return null;
		case "Resource.deleteResource/4":
			table("Resource").remove(lng(first("Resource", "companyId", a[0], "name", a[1], "scope", a[2], "primKey", a[3]), "resourceId"));
			return null;
		case "ResourcePermission.setResourcePermissions/6":
		case "ResourcePermission.hasResourcePermission/6":
			r = first("ResourcePermission", "companyId", a[0], "name", a[1], "scope", a[2], "primKey", a[3], "roleId", a[4]);
			if (k.startsWith("has")) {
				return r != null && Arrays.asList((String[]) r.get("actionIds")).contains(a[5]);
			}
			r = r != null ? r : put("ResourcePermission", "companyId", a[0], "name", a[1], "scope", a[2], "primKey", a[3], "roleId", a[4]);
			r.put("actionIds", ((String[]) a[5]).clone());
			return null;
		case "VirtualHost.getVirtualHost/2":
			return one("VirtualHost", a[1], "companyId", a[0], "layoutSetId", a[1]);
		case "DLApp.getFileEntry/1":
			return Model.of(type("FileEntry"), new HashMap<>(need("DLFileEntry", table("DLFileEntry").get(a[0]), a[0])));
		case "DLFileEntry.getFileEntriesByMimeType/1":
			return models("DLFileEntry", find("DLFileEntry", "mimeType", a[0]));
		case "JournalArticle.hasArticle/2":
			return first("JournalArticle", "groupId", a[0], "articleId", a[1]) != null;
		case "JournalArticle.addArticle/38":
			key = (Boolean) a[5] ? String.valueOf(next()) : String.valueOf(a[4]).trim().toUpperCase();
			if (first("JournalArticle", "groupId", a[1], "articleId", key) != null) {
				throw new com.liferay.portlet.journal.DuplicateArticleIdException(key);
			}
			JournalArticle article = Model.of(JournalArticle.class, map("#new", true, "groupId", a[1], "companyId",
					lng(table("Group").get(a[1]), "companyId"), "userId", a[0], "articleId", key, "version", a[6], "content", a[9], "status", 2));
			if (a[7] != null) {
				article.setTitleMap((Map<Locale, String>) a[7]);
			}
			if (a[8] != null) {
				article.setDescriptionMap((Map<Locale, String>) a[8]);
			}
			return save(article);
		case "JournalArticle.updateStatus/7":
			r = need("JournalArticle", first("JournalArticle", "groupId", a[1], "articleId", a[2], "version", a[3]), a[2]);
			return update("JournalArticle", r.get("id"), "status", a[4], "statusByUserId", a[0], "statusDate", new Date());
		case "PermissionCheckerFactory.create/1":
			User u = (User) a[0];
			return Model.of(PermissionChecker.class, map("user", u, "userId", u.getUserId(), "companyId", u.getCompanyId()));
		case "PortletPreferencesFactory.getLayoutPortletSetup/2":
			Layout l = (Layout) a[0];
			return PortletPreferencesLocalServiceUtil.getPreferences(l.getCompanyId(), 0, 3, l.getPlid(), (String) a[1]);
		case "PortletPermission.getPrimaryKey/2":
			return a[0] + "_LAYOUT_" + a[1];
		case "Html.unescape/1":
			return ((String) a[0]).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&");
		case "Http.encodeURL/1":
		case "Http.encodeURL/2":
			return URLCodec.encodeURL((String) a[0], a.length == 2 && (Boolean) a[1]);
		// Registration and unregistration are ignored, so no document library processor is kept or
		// run, unlike the real registry, which stores each processor it is given.
		case "DLProcessorRegistry.register/1":
		case "DLProcessorRegistry.unregister/1":
			return null;
		case "ImageProcessor.isImageSupported/1":
			Object mime = a[0] instanceof String ? a[0] : ((com.liferay.portal.kernel.repository.model.FileVersion) a[0]).getMimeType();
			return Arrays.asList(PropsUtil.getArray("dl.file.entry.preview.image.mime.types")).contains(mime);
		case "JSONFactory.createJSONObject/0":
			return json(new org.json.JSONObject());
		case "JSONFactory.createJSONObject/1":
			return json(new org.json.JSONObject((String) a[0]));
		case "Language.getAvailableLocales/0":
			List<Locale> locales = new ArrayList<>();
			for (String id : split(props.getProperty("locales"), ",")) {
				locales.add(LocaleUtil.fromLanguageId(id));
			}
			return locales.toArray(new Locale[0]);
		case "Props.contains/1":
			return props.containsKey(a[0]);
		case "Props.get/1":
		case "Props.get/2":
			return prop((String) a[0], a.length == 2 ? a[1] : null);
		case "Props.getArray/1":
		case "Props.getArray/2":
			return split(prop((String) a[0], a.length == 2 ? a[1] : null), ",");
		case "Portal.getDefaultCompanyId/0":
			return lng(first("Company"), "companyId");
		case "Portal.getComputerAddress/0":
			return computerAddress;
		case "Portal.getPathContext/0":
			return props.getProperty("portal.ctx", "");
		case "Portal.getPortalPort/1":
			return GetterUtil.getInteger(props.getProperty((Boolean) a[0] ? "web.server.https.port" : "web.server.http.port"), -1);
		case "Portal.getPortalURL/3":
			int port = (Integer) a[1];
			return ((Boolean) a[2] ? "https://" : "http://") + a[0] + (port <= 0 || port == ((Boolean) a[2] ? 443 : 80) ? "" : ":" + port);
		case "Portal.getUserId/1":
			if (a[0] instanceof PortletRequest) {
				return GetterUtil.getLong(((PortletRequest) a[0]).getRemoteUser());
			}
			HttpServletRequest req = (HttpServletRequest) a[0];
			if (req.getAttribute("USER_ID") == null && req.getSession(false) != null && req.getSession().getAttribute("USER_ID") != null) {
				req.setAttribute("USER_ID", req.getSession().getAttribute("USER_ID"));
			}
			return GetterUtil.getLong(String.valueOf(req.getAttribute("USER_ID")));
		case "Portal.isCompanyAdmin/1":
			Object adminRoleId = lng(role(((User) a[0]).getCompanyId(), "Administrator"), "roleId");
			return !((User) a[0]).isDefaultUser() && rel("roles:" + ((User) a[0]).getUserId()).contains(adminRoleId);
		case "Portal.isGroupAdmin/2":
			User user = (User) a[0];
			Group group = GroupLocalServiceUtil.getGroup((Long) a[1]);
			if (PortalUtil.isCompanyAdmin(user) || group.isUser() && group.getClassPK() == user.getUserId()) {
				return true;
			}
			for (String name : new String[] {"Site Administrator", "Site Owner", "Organization Administrator", "Organization Owner"}) {
				if (UserGroupRoleLocalServiceUtil.hasUserGroupRole(user.getUserId(), group.getGroupId(), name)) {
					return true;
				}
			}
			return false;
		default:
			return NONE;
		}
	}
}
