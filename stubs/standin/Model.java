// Stand-in for Liferay 6.1's model implementations: one property-backed proxy serves every model interface.
package standin;

import static standin.Store.classNameId;

import com.liferay.portal.kernel.util.*;
import com.liferay.portal.model.*;
import com.liferay.portal.service.*;
import com.liferay.portal.util.PortalUtil;
import com.liferay.util.PwdGenerator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Model implements InvocationHandler {

	static final Object NONE = new Object();
	private static final Pattern L10N = Pattern.compile("<(\\w+) language-id=\"([^\"]+)\">(.*?)</\\1>", Pattern.DOTALL);

	final Class<?> type;
	final String kind;
	final Map<String, Object> p;

	private Model(Class<?> type, Map<String, Object> p) {
		this.type = type;
		this.kind = type.getSimpleName();
		this.p = p;
	}

	static <T> T of(Class<T> type, Map<String, Object> p) {
		return type.cast(Proxy.newProxyInstance(Model.class.getClassLoader(), new Class<?>[] {type}, new Model(type, p)));
	}

	static Model of(Object proxy) {
		return (Model) Proxy.getInvocationHandler(proxy);
	}

	static boolean is(Object o) {
		return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Model;
	}

	Object pk() {
		return p.get(Store.pkName(kind));
	}

	Map<String, Object> row() {
		Map<String, Object> r = new HashMap<>(p);
		r.keySet().removeIf(k -> k.startsWith("#"));
		if (p.get("#tsp") != null) {
			r.put("typeSettings", p.get("#tsp").toString());
		}
		if (p.get("#ssp") != null) {
			r.put("settings", p.get("#ssp").toString());
		}
		return r;
	}

	private long l(String key) {
		return Store.lng(p, key);
	}

	public Object invoke(Object self, Method m, Object[] a) throws Throwable {
		String n = m.getName();
		int c = a == null ? 0 : a.length;
		Object r = base(self, n, a);
		r = r != NONE ? r : "LayoutTypePortlet".equals(kind) ? layoutType(n, c, a) : behave(self, n, a);
		return ret(m.getReturnType(), r != NONE ? r : property(n, c, a, m.getReturnType()));
	}

	static Object ret(Class<?> t, Object v) {
		if (!t.isPrimitive() || t == void.class) {
			return v;
		}
		if (t == boolean.class) {
			return Boolean.TRUE.equals(v);
		}
		Number n = v instanceof Number ? (Number) v : 0;
		return t == long.class ? (Object) n.longValue() : t == int.class ? (Object) n.intValue()
				: t == double.class ? (Object) n.doubleValue() : t == short.class ? (Object) n.shortValue() : (Object) n.floatValue();
	}

	private Object base(Object self, String n, Object[] a) {
		switch (n) {
		case "equals":
			return a[0] == self || (pk() != null && is(a[0]) && of(a[0]).type == type && pk().equals(of(a[0]).pk()));
		case "hashCode":
			return pk() == null ? System.identityHashCode(this) : pk().hashCode();
		case "toString":
			return kind + row();
		case "isNew":
			return p.get("#new");
		case "setNew":
			p.put("#new", a[0]);
			return null;
		case "getPrimaryKey":
		case "getPrimaryKeyObj":
			return pk();
		case "getModelClass":
			return type;
		default:
			return NONE;
		}
	}

	private Object behave(Object self, String n, Object[] a) throws Exception {
		long companyId = l("companyId");
		switch (kind + "." + n) {
		case "User.isActive":
			return l("status") == 0;
		case "User.getFullName":
			StringBuilder sb = new StringBuilder();
			for (String k : new String[] {"firstName", "middleName", "lastName"}) {
				String v = p.get(k) == null ? "" : p.get(k).toString().trim();
				sb.append(sb.length() > 0 && !v.isEmpty() ? " " : "").append(v);
			}
			return sb.toString();
		case "User.getGroup":
			return GroupLocalServiceUtil.getUserGroup(companyId, l("userId"));
		case "User.getGroups":
			return GroupLocalServiceUtil.getUserGroups(l("userId"));
		case "User.getGroupIds":
			return GroupLocalServiceUtil.getUserGroups(l("userId")).stream().mapToLong(Group::getGroupId).toArray();
		case "User.getMySites":
			Set<Group> sites = new LinkedHashSet<>();
			for (Group g : GroupLocalServiceUtil.getUserGroups(l("userId"))) {
				if (g.isSite()) {
					sites.add(g);
				}
			}
			for (Organization o : OrganizationLocalServiceUtil.getUserOrganizations(l("userId"))) {
				if (o.getGroup().isSite()) {
					sites.add(o.getGroup());
				}
			}
			Group own = ((User) self).getGroup();
			if (own.hasPrivateLayouts() || own.hasPublicLayouts()) {
				sites.add(own);
			}
			return new ArrayList<>(sites);
		case "User.getOrganizations":
			return OrganizationLocalServiceUtil.getUserOrganizations(l("userId"));
		case "User.hasOrganization":
			return !OrganizationLocalServiceUtil.getUserOrganizations(l("userId")).isEmpty();
		case "User.getRoles":
			return RoleLocalServiceUtil.getUserRoles(l("userId"));
		case "User.getContact":
			return of(Contact.class, new HashMap<>(p));
		case "User.getLocale":
			return LocaleUtil.fromLanguageId((String) p.get("languageId"));
		case "Group.isGuest":
			return "Guest".equals(p.get("name"));
		case "Group.isOrganization":
		case "Group.isUser":
			return l("classNameId") == classNameId("com.liferay.portal.model." + n.substring(2));
		case "Group.hasPrivateLayouts":
		case "Group.hasPublicLayouts":
		case "Organization.hasPrivateLayouts":
		case "Organization.hasPublicLayouts":
			long groupId = kind.equals("Group") ? l("groupId") : ((Organization) self).getGroupId();
			return !LayoutLocalServiceUtil.getLayouts(groupId, n.contains("Private")).isEmpty();
		case "Layout.isTypePortlet":
			return "portlet".equals(p.get("type"));
		case "Layout.getGroup":
		case "LayoutSet.getGroup":
			return GroupLocalServiceUtil.getGroup(l("groupId"));
		case "Layout.getLayoutSet":
			return LayoutSetLocalServiceUtil.getLayoutSet(l("groupId"), Boolean.TRUE.equals(p.get("privateLayout")));
		case "Layout.getLayoutType":
			return p.computeIfAbsent("#layoutType", k -> of(LayoutTypePortlet.class, Store.map("layout", self)));
		case "Layout.getTypeSettings":
		case "Layout.getTypeSettingsProperties":
		case "LayoutSet.getSettings":
		case "LayoutSet.getSettingsProperties":
			String raw = kind.equals("Layout") ? "typeSettings" : "settings", cache = kind.equals("Layout") ? "#tsp" : "#ssp";
			UnicodeProperties up = (UnicodeProperties) p.get(cache);
			if (n.endsWith("Properties") && up == null) {
				p.put(cache, up = new UnicodeProperties(true));
				up.fastLoad(p.get(raw) == null ? "" : (String) p.get(raw));
			}
			return n.endsWith("Properties") ? up : up != null ? up.toString() : p.get(raw) == null ? "" : p.get(raw);
		case "Layout.setTypeSettings":
		case "LayoutSet.setSettings":
		case "Layout.setTypeSettingsProperties":
		case "LayoutSet.setSettingsProperties":
			p.put(kind.equals("Layout") ? "#tsp" : "#ssp", n.endsWith("Properties") ? a[0] : null);
			p.put(kind.equals("Layout") ? "typeSettings" : "settings", String.valueOf(a[0]));
			return null;
		case "Organization.getGroup":
			return GroupLocalServiceUtil.getOrganizationGroup(companyId, l("organizationId"));
		case "Organization.getGroupId":
			return GroupLocalServiceUtil.getOrganizationGroup(companyId, l("organizationId")).getGroupId();
		case "Role.isTeam":
			return l("classNameId") == classNameId("com.liferay.portal.model.Team");
		case "Company.getName":
			return AccountLocalServiceUtil.getAccount(l("accountId")).getName();
		case "Company.getAccount":
			return AccountLocalServiceUtil.getAccount(l("accountId"));
		case "Company.getGroup":
			return GroupLocalServiceUtil.getCompanyGroup(companyId);
		case "Portlet.getInstanceId":
			return PortletConstants.getInstanceId((String) p.get("portletId"));
		case "Portlet.getAllPortletModes":
			Set<String> modes = new TreeSet<>();
			for (Object s : ((Map<?, ?>) property("getPortletModes", 0, null, Map.class)).values()) {
				modes.addAll((Collection<? extends String>) s);
			}
			return modes;
		// Both calls return a FileVersion view over this entry's own property map, so it reads and
		// changes the entry's fields. The real FileEntry returns a separately stored version.
		case "FileEntry.getLatestFileVersion":
		case "FileEntry.getFileVersion":
			return of(Store.type("FileVersion"), p);
		case "PermissionChecker.isCompanyAdmin":
		// isOmniadmin gives the same answer as isCompanyAdmin here, while the portal treats
		// omniadmin separately from a company administrator.
		case "PermissionChecker.isOmniadmin":
			return PortalUtil.isCompanyAdmin((User) p.get("user"));
		default:
			return NONE;
		}
	}

	private Object property(String n, int c, Object[] a, Class<?> rt) {
		int from = n.startsWith("is") ? 2 : 3;
		String k = n.length() > from ? Character.toLowerCase(n.charAt(from)) + n.substring(from + 1) : n;
		if (n.startsWith("set") && c >= 1) {
			boolean map = a[0] instanceof Map && k.endsWith("Map");
			if (map || c >= 2 && a[1] instanceof Locale) {
				k = map ? k.substring(0, k.length() - 3) : k;
				Map<String, String> m = l10n(p.get(k));
				for (Map.Entry<?, ?> e : (map ? (Map<?, ?>) a[0] : Collections.singletonMap(a[1], a[0])).entrySet()) {
					m.put(LocaleUtil.toLanguageId((Locale) e.getKey()), (String) e.getValue());
				}
				p.put(k, l10n(k, m));
			} else if (c == 1) {
				p.put(k, a[0]);
			} else {
				throw new UnsupportedOperationException(kind + "." + n);
			}
			return null;
		}
		if (n.startsWith("get") && n.endsWith("CurrentValue") && c == 0) {
			return l10n(p.get(k.substring(0, k.length() - 12)), LocaleUtil.getDefault());
		}
		if (n.startsWith("get") && c >= 1 && rt == String.class && (a[0] instanceof Locale || a[0] instanceof String)) {
			return l10n(p.get(k), a[0] instanceof Locale ? (Locale) a[0] : LocaleUtil.fromLanguageId((String) a[0]));
		}
		if ((n.startsWith("get") || n.startsWith("is")) && c == 0) {
			if (p.get(k) == null && (rt == Map.class || rt == List.class || rt == Set.class)) {
				p.put(k, rt == Map.class ? new LinkedHashMap<>() : rt == List.class ? new ArrayList<>() : new LinkedHashSet<>());
			}
			return p.get(k);
		}
		throw new UnsupportedOperationException(kind + "." + n);
	}

	static Map<String, String> l10n(Object value) {
		Map<String, String> m = new LinkedHashMap<>();
		String s = value == null ? "" : value.toString();
		if (s.startsWith("<?xml") || s.startsWith("<root")) {
			for (Matcher x = L10N.matcher(s); x.find();) {
				m.put(x.group(2), x.group(3).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			}
		} else if (!s.isEmpty()) {
			m.put(LocaleUtil.toLanguageId(LocaleUtil.getDefault()), s);
		}
		return m;
	}

	static String l10n(Object value, Locale locale) {
		Map<String, String> m = l10n(value);
		String v = m.get(LocaleUtil.toLanguageId(locale));
		v = v != null ? v : m.get(LocaleUtil.toLanguageId(LocaleUtil.getDefault()));
		return v != null ? v : m.isEmpty() ? "" : m.values().iterator().next();
	}

	private static String l10n(String key, Map<String, String> m) {
		String tag = Character.toUpperCase(key.charAt(0)) + key.substring(1);
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><root available-locales=\"");
		sb.append(String.join(",", m.keySet())).append("\" default-locale=\"").append(LocaleUtil.toLanguageId(LocaleUtil.getDefault()))
				.append("\">");
		for (Map.Entry<String, String> e : m.entrySet()) {
			String v = e.getValue() == null ? "" : e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append('<').append(tag).append(" language-id=\"").append(e.getKey()).append("\">").append(v).append("</").append(tag).append('>');
		}
		return sb.append("</root>").toString();
	}

	private Object layoutType(String n, int c, Object[] a) throws Exception {
		Layout layout = (Layout) p.get("layout");
		UnicodeProperties tp = layout.getTypeSettingsProperties();
		switch (n) {
		case "getLayout":
			return layout;
		case "getLayoutTemplateId":
			return tp.getProperty("layout-template-id", "");
		case "setLayoutTemplateId":
			List<String> old = columns(tp);
			tp.put("layout-template-id", (String) a[1]);
			List<String> cols = columns(tp);
			String last = cols.get(cols.size() - 1);
			for (String col : old) {
				if (!cols.contains(col) && tp.get(col) != null) {
					String v = tp.getProperty(last);
					for (String id : StringUtil.split(tp.remove(col))) {
						v = StringUtil.add(v, id);
					}
					tp.put(last, v);
				}
			}
			return null;
		case "getPortletIds":
			return portletIds(tp);
		case "getPortlets":
		case "getAllPortlets":
			List<Portlet> portlets = new ArrayList<>();
			for (String id : portletIds(tp)) {
				Portlet pt = PortletLocalServiceUtil.getPortletById(layout.getCompanyId(), id);
				if (pt != null) {
					portlets.add(pt);
				}
			}
			return portlets;
		// No permission check is made for the user argument, or for a checkPermission flag when
		// one is given, unlike the portal's addPortletId, which checks by default.
		case "addPortletId":
			return addPortletId(layout, tp, (String) a[1], c >= 4 ? (String) a[2] : null, c >= 4 ? (Integer) a[3] : -1);
		case "addPortletIds":
			for (String id : (String[]) a[1]) {
				addPortletId(layout, tp, id, c == 4 ? (String) a[2] : null, -1);
			}
			return null;
		case "removePortletId":
			if (PortletLocalServiceUtil.getPortletById(layout.getCompanyId(), (String) a[1]) != null) {
				for (String k : new ArrayList<>(tp.keySet())) {
					if (k.startsWith("column-")) {
						tp.put(k, StringUtil.remove(tp.getProperty(k), (String) a[1]));
					}
				}
			}
			return null;
		default:
			throw new UnsupportedOperationException("LayoutTypePortlet." + n);
		}
	}

	private static String addPortletId(Layout layout, UnicodeProperties tp, String id, String column, int pos) throws Exception {
		Portlet portlet = PortletLocalServiceUtil.getPortletById(layout.getCompanyId(), id);
		if (portlet == null) {
			return null;
		}
		if (portlet.isInstanceable() && !PortletConstants.hasInstanceId(id)) {
			id += PortletConstants.INSTANCE_SEPARATOR + PwdGenerator.getPassword(PwdGenerator.KEY1 + PwdGenerator.KEY2 + PwdGenerator.KEY3, 4);
		}
		if (portletIds(tp).contains(id)) {
			return null;
		}
		column = column != null ? column : columns(tp).get(0);
		List<String> ids = new ArrayList<>(Arrays.asList(StringUtil.split(tp.getProperty(column))));
		if (pos >= 0 && pos < ids.size()) {
			ids.add(pos, id);
			tp.put(column, StringUtil.merge(ids));
		} else {
			tp.put(column, StringUtil.add(tp.getProperty(column), id));
		}
		return id;
	}

	/**
	 * The column count comes from the digits of the template id before the first "column" rather
	 * than from the layout template, as the portal reads it. For example, 1_2_columns_i gives 1 +
	 * 2 = 3 columns, and an id with no digits still gives column-1.
	 */
	private static List<String> columns(UnicodeProperties tp) {
		String template = tp.getProperty("layout-template-id", "");
		int count = 0;
		for (char ch : template.replaceFirst("column.*", "").toCharArray()) {
			count += Character.isDigit(ch) ? ch - '0' : 0;
		}
		List<String> cols = new ArrayList<>();
		for (int i = 1; i <= Math.max(count, 1); i++) {
			cols.add("column-" + i);
		}
		return cols;
	}

	private static List<String> portletIds(UnicodeProperties tp) {
		List<String> ids = new ArrayList<>();
		for (String col : columns(tp)) {
			ids.addAll(Arrays.asList(StringUtil.split(tp.getProperty(col))));
		}
		return ids;
	}
}
