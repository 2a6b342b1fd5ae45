/*
 * Converts portal users into UserModel objects. It can add a caller-given rcName, whether the user
 * is currently online, the user's roles mapped through RoleFunction, and the theme's image path
 * when a PortletFacesContext could be obtained at construction.
 */
package com.obviro.nva.function;

import com.obviro.netview.user.OnlineUser;
import com.obviro.nva.portal.model.UserModel;
import com.obviro.nvcore.function.AbstractFunction;
import com.liferay.portal.model.User;

import org.evmevik.portletfaces.context.PortletFacesContext;

public class UserFunction extends AbstractFunction<User, UserModel> {

	PortletFacesContext context;
	RoleFunction rf;
	
	private UserFunction() {
		try {
			context = PortletFacesContext.getInstance();
		} catch (Throwable t) {
			
		}
		rf = RoleFunction.getInstance();
	}
	
	public static UserFunction getInstance() {
		return new UserFunction();
	}
	
	@Override
	public UserModel apply(User user) {
		return apply(user, null);
	}

	public UserModel apply(User user, String rcUserName) {
		if (user != null) {
			UserModel um = new UserModel(user);
			if (rcUserName != null) {
				um.rcName = rcUserName;
			}
			// Fields are filled in this order and any failure is swallowed; for example, a throw
			// from getRoles leaves roles and imagePath unset while the model is still returned.
			try {
				um.isSignedOn = OnlineUser.getInstance().getUsers().contains(user.getUserId());
				um.roles = rf.each(user.getRoles());
				um.imagePath = context != null ? context.getThemeDisplay().getPathImage() : null;
			} catch (Throwable t) {
			}
			return um;
		}
		return null;
	}

}
