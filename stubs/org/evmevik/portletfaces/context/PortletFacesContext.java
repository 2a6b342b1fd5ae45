// Stand-in for the outside portlet-faces library: one facade that reads the current FacesContext request on every call.
package org.evmevik.portletfaces.context;

import com.liferay.portal.model.*;
import com.liferay.portal.security.auth.CompanyThreadLocal;
import com.liferay.portal.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.service.*;
import com.liferay.portal.theme.ThemeDisplay;
import com.liferay.portlet.PortletPreferencesFactoryUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.faces.context.FacesContext;
import javax.portlet.PortletPreferences;

import org.evmevik.liferayadapter.PermissionCheckerWrapper;
import org.evmevik.liferayadapter.ThemeDisplayClone;

public class PortletFacesContext {

	private static final PortletFacesContext INSTANCE = new PortletFacesContext();
	private static final String CLONE = PortletFacesContext.class.getName() + ".themeDisplay";

	protected PortletFacesContext() {
	}

	public static PortletFacesContext getInstance() {
		return INSTANCE;
	}

	private static Map<String, Object> request() {
		FacesContext fc = FacesContext.getCurrentInstance();
		return fc == null ? null : fc.getExternalContext().getRequestMap();
	}

	private static <T> T call(Callable<T> c) {
		try {
			return request() == null ? null : c.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public long getCompanyId() {
		ThemeDisplay td = request() == null ? null : (ThemeDisplay) request().get("THEME_DISPLAY");
		return td != null ? td.getCompanyId() : CompanyThreadLocal.getCompanyId();
	}

	public String getPortletNamespace() {
		return call(() -> FacesContext.getCurrentInstance().getExternalContext().encodeNamespace(""));
	}

	public long getUserId() {
		String remoteUser = call(() -> FacesContext.getCurrentInstance().getExternalContext().getRemoteUser());
		if (remoteUser == null) {
			throw new IllegalStateException("No user in the current faces request");
		}
		return Long.parseLong(remoteUser);
	}

	public User getUser() {
		String remoteUser = call(() -> FacesContext.getCurrentInstance().getExternalContext().getRemoteUser());
		return remoteUser == null ? null : call(() -> UserLocalServiceUtil.fetchUser(Long.parseLong(remoteUser)));
	}

	public Layout getLayout() {
		return call(() -> ((ThemeDisplay) request().get("THEME_DISPLAY")).getLayout());
	}

	public Portlet getPortlet() {
		return call(() -> PortletLocalServiceUtil.getPortletById(getCompanyId(), (String) request().get("PORTLET_ID")));
	}

	public PortletPreferences getPortletPreferences() {
		return call(() -> PortletPreferencesFactoryUtil.getLayoutPortletSetup(getLayout(), (String) request().get("PORTLET_ID")));
	}

	public ThemeDisplayClone getThemeDisplay() {
		return call(() -> {
			if (request().get(CLONE) == null && request().get("THEME_DISPLAY") != null) {
				request().put(CLONE, new ThemeDisplayClone((ThemeDisplay) request().get("THEME_DISPLAY")));
			}
			return (ThemeDisplayClone) request().get(CLONE);
		});
	}

	public void postLifecycleCleanup() {
		call(() -> request().remove(CLONE));
	}

	public List<Role> getUserRoles() {
		User user = getUser();
		return user == null ? null : call(() -> RoleLocalServiceUtil.getUserRoles(user.getUserId()));
	}

	public PermissionCheckerWrapper getPermissionChecker() {
		User user = getUser();
		return call(() -> new PermissionCheckerWrapper(PermissionCheckerFactoryUtil
				.create(user != null ? user : UserLocalServiceUtil.getDefaultUser(getCompanyId()))));
	}
}
