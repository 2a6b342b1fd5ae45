// Stand-in for the Liferay 6.1 database: rows, relations, the two preference stores (with their PortletPreferences) and portal
// properties, plus the seed data.
package standin;

import com.liferay.portal.model.BaseModel;
import com.liferay.portal.model.ModelListener;

import java.lang.reflect.InvocationTargetException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds rows, relations, the two preference maps, class-name ids, listeners and properties in
 * static maps shared by all callers. reset clears them and reloads the fixed properties, seed
 * fills one default company, and Prefs copies values in from and out to one preference map.
 */
final class Store {

	static final Map<String, Map<Long, Map<String, Object>>> rows = new ConcurrentHashMap<>();
	static final Map<String, Set<Long>> rel = new ConcurrentHashMap<>();
	static final Map<String, Map<String, String[]>> portletPrefs = new ConcurrentHashMap<>();
	static final Map<String, Map<String, String[]>> portalPrefs = new ConcurrentHashMap<>();
	static final Map<String, Long> classNames = new ConcurrentHashMap<>();
	static final Map<String, List<ModelListener<?>>> listeners = new ConcurrentHashMap<>();
	static final Properties props = new Properties();
	static final AtomicLong counter = new AtomicLong();

	private static final String[] PROPS = {"layout.friendly.url.private.group.servlet.mapping=/group",
			"layout.friendly.url.public.servlet.mapping=/web", "layout.default.template.id=2_columns_ii", "web.server.host=localhost",
			"web.server.http.port=8080", "web.server.https.port=8443", "portal.ctx=", "users.update.last.login=true",
			"live.users.enabled=true", "admin.default.group.names=Guest", "admin.default.role.names=Power User,User",
			"locales=en_US,de_DE,es_ES,fr_FR", "dl.file.entry.preview.audio.mime.types=audio/mpeg,audio/mp3",
			"dl.file.entry.preview.video.mime.types=video/mp4,video/mpeg", "dl.file.entry.preview.image.mime.types=image/gif,image/jpeg,image/png",
			"dl.file.icons=.doc,.gif,.jpg,.mp3,.pdf,.png,.txt,.zip", "dl.file.generic.names=document,image,music",
			"dl.file.generic.extensions[document]=.doc,.pdf,.txt", "dl.file.generic.extensions[image]=.gif,.jpg,.png",
			"dl.file.generic.extensions[music]=.mp3,.wav"};

	private Store() {
	}

	static void reset() {
		for (Map<?, ?> m : Arrays.asList(rows, rel, portletPrefs, portalPrefs, classNames, listeners, props)) {
			m.clear();
		}
		counter.set(10100);
		for (String p : PROPS) {
			props.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
	}

	static long next() {
		return counter.incrementAndGet();
	}

	static Map<Long, Map<String, Object>> table(String entity) {
		return rows.computeIfAbsent(entity, k -> Collections.synchronizedMap(new TreeMap<Long, Map<String, Object>>()));
	}

	static Set<Long> rel(String key) {
		return rel.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
	}

	static long classNameId(String className) {
		return classNames.computeIfAbsent(className, k -> next());
	}

	static List<ModelListener<?>> listeners(String entity) {
		return listeners.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
	}

	static String pkName(String entity) {
		return entity.equals("Layout") ? "plid" : entity.equals("DLFileEntry") ? "fileEntryId"
				: entity.matches("JournalArticle|Portlet") ? "id" : Character.toLowerCase(entity.charAt(0)) + entity.substring(1) + "Id";
	}

	static Class<?> type(String entity) {
		for (String p : new String[] {"com.liferay.portal.model.", "com.liferay.portlet.documentlibrary.model.",
				"com.liferay.portlet.journal.model.", "com.liferay.portal.kernel.repository.model."}) {
			try {
				return Class.forName(p + entity);
			} catch (ClassNotFoundException e) {
			}
		}
		throw new IllegalArgumentException("No Liferay model named " + entity);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> put(String entity, Object... kv) {
		return insert(entity, new HashMap<>(map(kv)));
	}

	static Map<String, Object> insert(String entity, Map<String, Object> r) {
		r.putIfAbsent(pkName(entity), next());
		table(entity).put(((Number) r.get(pkName(entity))).longValue(), r);
		return r;
	}

	static boolean eq(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return Objects.equals(a, b);
	}

	static List<Map<String, Object>> find(String entity, Object... kv) {
		List<Map<String, Object>> found = new ArrayList<>();
		Map<Long, Map<String, Object>> t = table(entity);
		synchronized (t) {
			next: for (Map<String, Object> r : t.values()) {
				for (int i = 0; i < kv.length; i += 2) {
					if (!eq(r.get(kv[i]), kv[i + 1])) {
						continue next;
					}
				}
				found.add(r);
			}
		}
		return found;
	}

	static Map<String, Object> first(String entity, Object... kv) {
		List<Map<String, Object>> found = find(entity, kv);
		return found.isEmpty() ? null : found.get(0);
	}

	static long lng(Map<String, Object> r, String key) {
		Object v = r == null ? null : r.get(key);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	static void fire(String event, Object model) throws Exception {
		for (ModelListener<?> l : listeners(((BaseModel<?>) model).getModelClass().getSimpleName())) {
			try {
				ModelListener.class.getMethod(event, Object.class).invoke(l, model);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
	}

	static void seed() throws Exception {
		long companyId = next();
		Object accountId = put("Account", "companyId", companyId, "name", "Liferay", "legalName", "Liferay, Inc.", "userName", "")
				.get("accountId");
		put("Company", "companyId", companyId, "accountId", accountId, "webId", "liferay.com", "mx", "liferay.com", "logoId", 0L,
				"active", true);
		Services.addGroup(companyId, 0, "com.liferay.portal.model.Company", companyId, "Global", "/global", false);
		Map<String, Object> guest = Services.addGroup(companyId, 0, "com.liferay.portal.model.Group", 0, "Guest", "/guest", true);
		long guestId = lng(guest, "groupId");
		guest.put("classPK", guestId);
		String[] roles = {"Administrator", "Guest", "Owner", "Power User", "User", "Site Administrator"};
		for (String r : roles) {
			long roleId = next();
			put("Role", "roleId", roleId, "companyId", companyId, "classNameId", classNameId("com.liferay.portal.model.Role"),
					"classPK", roleId, "name", r, "title", "", "description", "", "type", r.startsWith("Site") ? 2 : 1, "subtype", "");
		}
		Services.newUser(companyId, null, "", "default@liferay.com", "", "", true);
		long adminId = lng(Services.newUser(companyId, "admin", "test", "admin@liferay.com", "Admin", "User", false), "userId");
		guest.put("creatorUserId", adminId);
		rel("groups:" + adminId).add(guestId);
		for (String r : new String[] {"Administrator", "Power User", "User"}) {
			rel("roles:" + adminId).add(lng(Services.role(companyId, r), "roleId"));
		}
		put("PasswordPolicy", "companyId", companyId, "defaultPolicy", true, "name", "Default Password Policy", "changeable", true,
				"changeRequired", true, "lockout", false, "maxFailure", 3);
		put("VirtualHost", "companyId", companyId, "layoutSetId", 0L, "hostname", "localhost");
		String[] countries = {"canada CA CAN", "france FR FRA", "germany DE DEU", "japan JP JPN", "united-kingdom GB GBR",
				"united-states US USA"};
		for (String c : countries) {
			String[] f = c.split(" ");
			put("Country", "name", f[0], "a2", f[1], "a3", f[2], "active", true);
		}
		Services.registerPortlet("LIFERAY_PORTAL", "Liferay Portal", false);
		Services.registerPortlet("58", "Sign In", false);
		Services.registerPortlet("56", "Web Content Display", true);
		long plid = Services.addLayout(guestId, false, 0, "Welcome", "/home", "portlet", false).getPlid();
		table("Layout").get(plid).put("typeSettings", "layout-template-id=2_columns_ii\ncolumn-1=58,\n");
	}

	static final class Prefs implements javax.portlet.PortletPreferences {

		private final Map<String, Map<String, String[]>> store;
		private final String key;
		private final Map<String, String[]> values = new LinkedHashMap<>();

		Prefs(Map<String, Map<String, String[]>> store, String key) {
			this.store = store;
			this.key = key;
			values.putAll(copy(store.get(key)));
		}

		static Map<String, String[]> copy(Map<String, String[]> from) {
			Map<String, String[]> to = new LinkedHashMap<>();
			if (from != null) {
				for (Map.Entry<String, String[]> e : from.entrySet()) {
					to.put(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
				}
			}
			return to;
		}

		/**
		 * Always false, and a null name is not checked, whereas PortletPreferences.isReadOnly
		 * throws IllegalArgumentException for a null key.
		 */
		public boolean isReadOnly(String name) {
			return false;
		}

		public String getValue(String name, String def) {
			String[] v = values.get(name);
			return v == null || v.length == 0 || v[0] == null ? def : v[0];
		}

		public String[] getValues(String name, String[] def) {
			String[] v = values.get(name);
			return v == null ? def : v.clone();
		}

		/**
		 * A null name is stored as a key here, while the portlet API throws
		 * IllegalArgumentException for a null key.
		 */
		public void setValue(String name, String value) {
			values.put(name, new String[] {value});
		}

		public void setValues(String name, String[] value) {
			values.put(name, value == null ? null : value.clone());
		}

		public Enumeration<String> getNames() {
			return Collections.enumeration(new ArrayList<>(values.keySet()));
		}

		public Map<String, String[]> getMap() {
			return Collections.unmodifiableMap(copy(values));
		}

		/**
		 * Removes the value outright, unlike PortletPreferences.reset, which restores the
		 * deployment-descriptor default and throws ReadOnlyException for a read-only key.
		 */
		public void reset(String name) {
			values.remove(name);
		}

		/**
		 * Copies the values into the shared map with no validator run, so it never throws
		 * ValidatorException as a real store() can.
		 */
		public void store() {
			store.put(key, copy(values));
		}
	}
}
