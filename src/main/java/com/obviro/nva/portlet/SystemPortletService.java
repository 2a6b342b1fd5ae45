/*
 * Registers and removes system portlets on OnlineUser and builds their URLs from the context's
 * theme display. Every failure is swallowed: register and remove then do nothing, and URL lookups
 * give null. The int overloads turn a number into an id, and the varargs overloads append
 * parameters.
 */
package com.obviro.nva.portlet;

import com.obviro.netview.user.OnlineUser;
import com.obviro.netview.user.SystemPortlet;

import org.evmevik.portletfaces.context.PortletFacesContext;

public class SystemPortletService implements ISystemPortlet{

	@Override
	public void registerPortlet(String portletId, boolean showInManageMenu) {
		try{
			OnlineUser.getInstance().addSystemPortlet(SystemPortlet.get(portletId, showInManageMenu));
		}catch(Throwable t){ }
	}

	@Override
	public String getPortletURL(String portletId) {
		try{
			PortletFacesContext context = PortletFacesContext.getInstance();
			if(context==null){
				return null;
			}
			
			return SystemPortlet.get(portletId).getPortletURL(context.getThemeDisplay());
		}catch(Throwable t){
			return null;
		}
	}

	@Override
	public void removePortlet(String portletId) {
		// Both the plain entry and the entry shown in the manage menu are removed, so either
		// registration is cleared.
		try{
			OnlineUser.getInstance().removeSystemPortlet(SystemPortlet.get(portletId));
			OnlineUser.getInstance().removeSystemPortlet(SystemPortlet.get(portletId, true));
		}catch(Throwable t){ }
	}

	@Override
	public String getPortletURL(int portletId) {
		// For example, 42 becomes the id "42_WAR_netview".
		return getPortletURL(portletId + "_WAR_netview");
	}

	@Override
	public String getPortletURL(int portletId, String... params) {
		StringBuilder sb = new StringBuilder();
		// Params are joined with "&" and no "?", so the base URL must already have a query; a null
		// base gives null.
		String url = getPortletURL(portletId);
		if (url == null) {
			return null;
		}
		sb.append(url);
		for(String param : params){
			sb.append("&" + param);
		}
		return sb.toString();
	}
	
	@Override
	public String getPortletURL(String portletId, String... params) {
		StringBuilder sb = new StringBuilder();
		// For example, a base of "u?a=1" with the param "b=2" gives "u?a=1&b=2".
		String url = getPortletURL(portletId);
		if (url == null) {
			return null;
		}
		sb.append(url);
		for(String param : params){
			sb.append("&" + param);
		}
		return sb.toString();
	}

}
