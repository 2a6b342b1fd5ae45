// Stand-in for the servlet/portlet container: request, response and session proxies over plain maps; sendRedirect is recorded.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import javax.portlet.RenderRequest;
import javax.servlet.http.*;

/**
 * Each proxy sends its interface calls to invoke, which answers them from this handler's plain
 * maps and fields; of recovers the handler so callers can read a recorded redirect or set fields.
 */
public final class Web implements InvocationHandler {

	private static final AtomicLong SESSIONS = new AtomicLong();

	public final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	public final Map<String, String[]> parameters = new LinkedHashMap<>();
	public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public String remoteAddr;
	public String portletId;
	public HttpSession session;
	public String sessionId;
	public boolean valid = true;
	public String redirect;

	public static Web of(Object proxy) {
		return (Web) Proxy.getInvocationHandler(proxy);
	}

	private static Object proxy(Web w, Class<?>... types) {
		return Proxy.newProxyInstance(Web.class.getClassLoader(), types, w);
	}

	public static HttpSession session() {
		Web w = new Web();
		w.sessionId = "standin-" + SESSIONS.incrementAndGet();
		return (HttpSession) proxy(w, HttpSession.class);
	}

	public static HttpServletRequest request(boolean portlet, String remoteAddr, String userAgent, HttpSession session, String... params) {
		Web w = new Web();
		w.remoteAddr = remoteAddr;
		w.session = session;
		if (userAgent != null) {
			w.headers.put("User-Agent", userAgent);
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			w.parameters.put(params[i], new String[] {params[i + 1]});
		}
		return (HttpServletRequest) (portlet ? proxy(w, HttpServletRequest.class, RenderRequest.class) : proxy(w, HttpServletRequest.class));
	}

	public static HttpServletResponse response() {
		return (HttpServletResponse) proxy(new Web(), HttpServletResponse.class);
	}

	public static String redirect(HttpServletResponse response) {
		return of(response).redirect;
	}

	public Object invoke(Object self, Method m, Object[] a) throws Throwable {
		String n = m.getName();
		Object arg = a == null || a.length == 0 ? null : a[0];
		switch (n) {
		case "equals":
			return self == arg;
		case "hashCode":
			return System.identityHashCode(self);
		case "toString":
			return "standin:" + self.getClass().getInterfaces()[0].getSimpleName();
		case "getAttribute":
			return attributes.get(arg);
		case "setAttribute":
		case "removeAttribute":
			if (a.length == 1 || a[1] == null) {
				attributes.remove(arg);
			} else {
				attributes.put((String) arg, a[1]);
			}
			return null;
		case "getAttributeNames":
			return Collections.enumeration(new ArrayList<>(attributes.keySet()));
		case "getId":
			return sessionId;
		case "invalidate":
			attributes.clear();
			valid = false;
			return null;
		case "getHeader":
		case "getProperty":
			return headers.get(arg);
		case "getHeaderNames":
			return Collections.enumeration(new ArrayList<>(headers.keySet()));
		case "getParameter":
			return parameters.containsKey(arg) ? parameters.get(arg)[0] : null;
		case "getParameterValues":
			return parameters.get(arg);
		case "getParameterMap":
			return Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
		case "getRemoteAddr":
		case "getRemoteHost":
			return remoteAddr;
		case "getSession":
			return session != null && of(session).valid ? session : arg == null || (Boolean) arg ? (session = session()) : null;
		case "getRemoteUser":
			Object userId = session == null ? null : session.getAttribute("USER_ID");
			return userId == null ? null : userId.toString();
		case "getContextPath":
			return Store.props.getProperty("portal.ctx", "");
		case "getLocale":
			return Locale.US;
		case "getWindowID":
			return portletId;
		// Only records the target: no status or Location header is set, and there is no
		// IllegalStateException after a commit as in the servlet API.
		case "sendRedirect":
			redirect = (String) arg;
			return null;
		case "encodeURL":
		case "encodeRedirectURL":
			return arg;
		case "isCommitted":
			return redirect != null;
		default:
			throw new UnsupportedOperationException(self.getClass().getInterfaces()[0].getSimpleName() + "." + n);
		}
	}
}
