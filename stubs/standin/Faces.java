// Stand-in for a JSF 1.2 faces request in a Liferay portlet: a FacesContext whose ExternalContext serves the portlet request.
package standin;

import java.util.*;

import javax.faces.application.*;
import javax.faces.component.UIViewRoot;
import javax.faces.context.*;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.render.RenderKit;
import javax.servlet.http.HttpServletRequest;

public final class Faces extends FacesContext {

	public final HttpServletRequest request;
	public Object result;
	private final ExternalContext external = new External();
	final List<PhaseListener> listeners = new ArrayList<>();
	final Lifecycle lifecycle = new Lifecycle() {
		public void addPhaseListener(PhaseListener l) {
			listeners.add(l);
		}

		public PhaseListener[] getPhaseListeners() {
			return listeners.toArray(new PhaseListener[0]);
		}

		// Removing a listener throws here, and execute and render throw too, unlike a JSF
		// Lifecycle, which removes the listener and runs the request phases; Host.faces plays the
		// phases itself instead.
		public void removePhaseListener(PhaseListener l) {
			throw new UnsupportedOperationException("Lifecycle.removePhaseListener");
		}

		public void execute(FacesContext context) {
			throw new UnsupportedOperationException("Lifecycle.execute");
		}

		public void render(FacesContext context) {
			throw new UnsupportedOperationException("Lifecycle.render");
		}
	};

	Faces(HttpServletRequest request) {
		this.request = request;
		setCurrentInstance(this);
	}

	public Map<String, Object> getRequestMap() {
		return Web.of(request).attributes;
	}

	/**
	 * Most FacesContext and ExternalContext members here throw an UnsupportedOperationException
	 * named after the calling class and method, where JSF's implementations return a value or act.
	 * Only these work: request access, the remote user, namespace encoding, adding and listing
	 * phase listeners, and the current-instance handling.
	 */
	private static UnsupportedOperationException no() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return new UnsupportedOperationException(caller.getClassName().replaceFirst(".*[.$]", "") + "." + caller.getMethodName());
	}

	public ExternalContext getExternalContext() {
		return external;
	}

	public void release() {
		if (getCurrentInstance() == this) {
			setCurrentInstance(null);
		}
	}

	public UIViewRoot getViewRoot() {
		throw no();
	}

	public void setViewRoot(UIViewRoot root) {
		throw no();
	}

	public boolean getRenderResponse() {
		throw no();
	}

	public void renderResponse() {
		throw no();
	}

	public boolean getResponseComplete() {
		throw no();
	}

	public void responseComplete() {
		throw no();
	}

	public Application getApplication() {
		throw no();
	}

	public Iterator<String> getClientIdsWithMessages() {
		throw no();
	}

	public FacesMessage.Severity getMaximumSeverity() {
		throw no();
	}

	public Iterator<FacesMessage> getMessages() {
		throw no();
	}

	public Iterator<FacesMessage> getMessages(String clientId) {
		throw no();
	}

	public void addMessage(String clientId, FacesMessage message) {
		throw no();
	}

	public RenderKit getRenderKit() {
		throw no();
	}

	public ResponseStream getResponseStream() {
		throw no();
	}

	public void setResponseStream(ResponseStream stream) {
		throw no();
	}

	public ResponseWriter getResponseWriter() {
		throw no();
	}

	public void setResponseWriter(ResponseWriter writer) {
		throw no();
	}

	private final class External extends ExternalContext {

		public Map<String, Object> getRequestMap() {
			return Web.of(request).attributes;
		}

		public String getRemoteUser() {
			return request.getRemoteUser();
		}

		public Object getRequest() {
			return request;
		}

		public String encodeNamespace(String name) {
			return "_" + Web.of(request).portletId + "_" + name;
		}


		public void dispatch(String path) {
			throw no();
		}

		public String encodeActionURL(String url) {
			throw no();
		}

		public String encodeResourceURL(String url) {
			throw no();
		}

		public String getAuthType() {
			throw no();
		}

		public Map<String, Object> getApplicationMap() {
			throw no();
		}

		public Object getResponse() {
			throw no();
		}

		public Object getSession(boolean create) {
			throw no();
		}

		public Map<String, Object> getSessionMap() {
			throw no();
		}

		public void redirect(String url) {
			throw no();
		}

		public Object getContext() {
			throw no();
		}

		public String getInitParameter(String name) {
			throw no();
		}

		public Map<?, ?> getInitParameterMap() {
			throw no();
		}

		public String getRequestContextPath() {
			throw no();
		}

		public Map<String, Object> getRequestCookieMap() {
			throw no();
		}

		public Map<String, String> getRequestHeaderMap() {
			throw no();
		}

		public Map<String, String[]> getRequestHeaderValuesMap() {
			throw no();
		}

		public Locale getRequestLocale() {
			throw no();
		}

		public Iterator<Locale> getRequestLocales() {
			throw no();
		}

		public Map<String, String> getRequestParameterMap() {
			throw no();
		}

		public Iterator<String> getRequestParameterNames() {
			throw no();
		}

		public Map<String, String[]> getRequestParameterValuesMap() {
			throw no();
		}

		public String getRequestPathInfo() {
			throw no();
		}

		public String getRequestServletPath() {
			throw no();
		}

		public java.net.URL getResource(String path) {
			throw no();
		}

		public java.io.InputStream getResourceAsStream(String path) {
			throw no();
		}

		public Set<String> getResourcePaths(String path) {
			throw no();
		}

		public java.security.Principal getUserPrincipal() {
			throw no();
		}

		public boolean isUserInRole(String role) {
			throw no();
		}

		public void log(String message) {
			throw no();
		}

		public void log(String message, Throwable t) {
			throw no();
		}
	}
}
