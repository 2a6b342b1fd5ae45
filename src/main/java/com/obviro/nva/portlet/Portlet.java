/*
 * Reads and changes the current portlet's display title and edit mode, and checks whether the
 * current user owns the page, through the PortletFacesContext taken when the object is built.
 */
package com.obviro.nva.portlet;

import com.liferay.portal.model.Group;
import com.liferay.portal.util.PortalUtil;

import java.util.Map;
import java.util.Set;

import javax.portlet.PortletPreferences;

import org.evmevik.portletfaces.context.PortletFacesContext;

public class Portlet implements IPortlet{
	
	PortletFacesContext context = PortletFacesContext.getInstance();
	private static final String EDIT_KEY = "com.icesoft.faces.portlet.editPageURL";
	private static final String EDIT_MODE = "edit";
	
	public String getPortletTitle() {
		return context.getPortlet().getDisplayName();
	}

	/**
	 * For a non-guest organization group, the user must be a group admin. Otherwise the layout's
	 * group must be the user's own group. Any error prints its trace and gives false.
	 */
	public boolean isOwner() {
		try{
			Group lg = context.getLayout().getGroup();
			
			if(lg!=null && !lg.isGuest() && lg.isOrganization()){
				return PortalUtil.isGroupAdmin(context.getUser(), lg.getGroupId());
			}else{
				return (lg.getGroupId() == context.getUser().getGroup().getGroupId());
			}
		}catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		
	}

	@Override
	public boolean isEditModeAvailable() {
		Set<String> modes = context.getPortlet().getAllPortletModes();
		// A null mode set counts as no edit mode.
		if(modes!=null){
			return modes.contains(EDIT_MODE);
		}
		return false;
	}
	
	/**
	 * The URL is put in the init params under the edit-page key. If edit is not yet a mode, it is
	 * added to the mode set, which is mapped to text/html and written back.
	 */
	@Override
	public void setEditModeURL(String url) {
		Map<String,String> params = context.getPortlet().getInitParams();
		params.put(EDIT_KEY, url);
		
		if(!isEditModeAvailable()){
			Set<String> modes = context.getPortlet().getAllPortletModes();
			Map<String, Set<String>> modeMap = context.getPortlet().getPortletModes();
			modes.add(EDIT_MODE);
			modeMap.put("text/html", modes);
			context.getPortlet().setPortletModes(modeMap);
		}
	}
	
	@Override
	public void setPortletTitle(String title) {
		
		if(context!=null){
			PortletPreferences prefs = context.getPortletPreferences();
			
			// The title is saved as the en_US setup title, with the custom-title flag set.
			// Failures, including those of store, are ignored.
			try {
				prefs.setValue("portletSetupTitle_en_US", title);
				prefs.setValue("portletSetupUseCustomTitle", "true");
				prefs.store();
			} catch(Throwable t){}
		}
		
	}
}
