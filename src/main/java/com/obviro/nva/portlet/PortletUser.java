/*
 * Gives the user of the current PortletFacesContext through IPortletUser, with fallbacks when
 * there is no context or user: -1 for ids, "invalid context" for strings, and null for dates and
 * roles. The user is read once when the object is built. The group ids and primary group are
 * worked out on first use and cached in fields.
 */
package com.obviro.nva.portlet;

import com.obviro.nva.function.RoleFunction;
import com.obviro.nva.portal.model.Role;
import com.google.common.collect.Sets;
import com.liferay.portal.model.User;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.evmevik.portletfaces.context.PortletFacesContext;

public class PortletUser implements IPortletUser{

	PortletFacesContext context = PortletFacesContext.getInstance();
	User user;
	Set<Long> groupIds;
	Long groupId;
	
	private static final String INVALID = "invalid context";
	
	public PortletUser() {
		if(context!=null){
			user = context.getUser();
			// With no user, the context's lifecycle cleanup is run at once.
			if(user == null){
				context.postLifecycleCleanup();
			}
		}
	}
	
	@Override
	public boolean isSignedIn() {
		return (context==null || context.getThemeDisplay()==null) ? false : context.getThemeDisplay().isSignedIn();
	}
	
	@Override
	public long getCompanyId() {
		return (context==null) ? -1 : context.getCompanyId();
	}
	
	@Override
	public long getUserId() {
		return (user==null) ? -1l : user.getUserId() ;
	}
	
	@Override
	public String getPathImage() {
		return (context==null) ? null : context.getThemeDisplay().getPathImage();
	}
	
	@Override
	public String getScreenName() {
		return (user==null) ? INVALID : user.getScreenName() ;
	}
	
	@Override
	public String getFullName() {
		return (user==null) ? INVALID : user.getFullName() ;
	}

	@Override
	public String getEmailAddress() {
		return (user==null) ? INVALID : user.getEmailAddress() ;
	}

	@Override
	public boolean isContextValid() {
		return (context!=null);
	}

	/**
	 * The context's roles are mapped to Role values one by one through RoleFunction.
	 */
	@Override
	public List<Role> getRoles() {
		return (context==null || context.getUserRoles()==null) ? null :  RoleFunction.getInstance().each(context.getUserRoles());
	}

	@Override
	public String getFirstName() {
		return (user==null) ? INVALID : user.getFirstName() ;
	}

	@Override
	public String getMiddleName() {
		return (user==null) ? INVALID : user.getMiddleName() ;
	}

	@Override
	public String getLastName() {
		return (user==null) ? INVALID : user.getLastName() ;
	}

	@Override
	public String getLastLoginIP() {
		return (user==null) ? INVALID : user.getLoginIP() ;
	}

	@Override
	public Date getLastLoginDate() {
		return (user==null) ? null : user.getLoginDate();
	}

	@Override
	public boolean isActive() {
		// With no user, the account counts as active and not locked out.
		return (user==null) ? true : user.isActive();
	}

	@Override
	public boolean isLockout() {
		return (user==null) ? false : user.isLockout();
	}
	
	/**
	 * Returns true if any given role is held. For example, hasRole(ADMINISTRATOR) with roles
	 * [ADMINISTRATOR] gives true. Null or empty arguments, or null roles, give false.
	 */
	@Override
	public boolean hasRole(Role... role) {
		if(role!=null && role.length>0){
			List<Role> roles = getRoles();
			if(roles!=null){
				for(int i =0;i<role.length;i++)
					if(roles.contains(role[i]))
						return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isAdmin() {
		return hasRole(Role.ADMINISTRATOR);
	}
	
	@Override
	public Set<Long> getGroupIds() {
		// With no user, an immutable empty set is returned and nothing is cached.
		if(groupIds == null && user == null){
			return Collections.emptySet();
		}
		if(groupIds == null){
			groupIds = Sets.newHashSet();
			try {
				long[] groups = user.getGroupIds();
				for(long group : groups){
					groupIds.add(group);
				}
			}catch (Throwable t) { }
		}
		return groupIds;
	}
	
	/**
	 * Gives the group of the user's first organization, or 0 if the user has none. It gives -1
	 * when there is no user or the lookup failed. Then groupId stays null, so the next call tries
	 * again.
	 */
	@Override
	public long getPrimaryGroupId() {
		
		if(groupId == null && user!=null){
			try{
				if(user.hasOrganization()){
					groupId = user.getOrganizations().get(0).getGroupId();
				}else{
					groupId = 0l;
				}
			}catch (Throwable t) { }
		}
		return groupId == null ? -1 : groupId;
	}
	

}
