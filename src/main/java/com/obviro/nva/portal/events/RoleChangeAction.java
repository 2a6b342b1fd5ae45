/*
 * Forwards regular-role lifecycle events from the portal's model listener hooks to the listeners
 * registered under ROLE_CHANGE. After create or update, listeners receive the role name and
 * description, and after remove only the name. Roles of other types are ignored, and nothing
 * happens when no listener is registered. The before hooks and the association hooks are empty.
 * Each listener is cast and called in its own try block, so one failure is printed and the others
 * still run.
 */
package com.obviro.nva.portal.events;

import com.obviro.nva.AdapterFactory;
import com.obviro.nva.AdapterListener;
import com.obviro.nva.SecureFactory;
import com.liferay.portal.ModelListenerException;
import com.liferay.portal.model.ModelListener;
import com.liferay.portal.model.Role;
import com.liferay.portal.model.RoleConstants;

import java.util.List;

/**
 * Notifies role change listeners when regular roles are created, updated or
 * removed.
 */
public class RoleChangeAction implements ModelListener<Role> {

	/**
	 * Checked first so the listener list is fetched only when it can be used.
	 */
	private boolean hasListeners() {
		return SecureFactory.hasListeners(AdapterFactory.ListenerType.ROLE_CHANGE);
	}

	private List<AdapterListener> getListeners() {
		return SecureFactory.getListeners(AdapterFactory.ListenerType.ROLE_CHANGE);
	}

	/**
	 * Associations involving roles are not reported to listeners.
	 */
	@Override
	public void onAfterAddAssociation(Object classPK, String associationClassName, Object associationClassPK) throws ModelListenerException {
	}

	@Override
	public void onAfterCreate(Role role) throws ModelListenerException {
		if (hasListeners()) {
			// Site, organization and other non-regular role types are skipped.
			if (role.getType() == RoleConstants.TYPE_REGULAR) {
				List<AdapterListener> listeners = getListeners();
				for (AdapterListener l : listeners) {
					try {
						IRoleChangeListener impl = (IRoleChangeListener) l.getListener();
						impl.onRoleCreate(role.getName(), role.getDescription());
					} catch (Throwable t) {
						handle(t);
					}
				}
			}
		}
	}

	@Override
	public void onAfterRemove(Role role) throws ModelListenerException {
		if (hasListeners()) {
			if (role.getType() == RoleConstants.TYPE_REGULAR) {
				List<AdapterListener> listeners = getListeners();
				for (AdapterListener l : listeners) {
					try {
						IRoleChangeListener impl = (IRoleChangeListener) l.getListener();
						// Only the name is passed, since the role is already removed.
						impl.onRoleDelete(role.getName());
					} catch (Throwable t) {
						handle(t);
					}
				}
			}
		}

	}

	@Override
	public void onAfterRemoveAssociation(Object classPK, String associationClassName, Object associationClassPK) throws ModelListenerException {

	}

	@Override
	public void onAfterUpdate(Role role) throws ModelListenerException {
		if (hasListeners()) {
			if (role.getType() == RoleConstants.TYPE_REGULAR) {
				List<AdapterListener> listeners = getListeners();
				for (AdapterListener l : listeners) {
					try {
						IRoleChangeListener impl = (IRoleChangeListener) l.getListener();
						// Listeners get the role's current name and description. After a rename,
						// the previous name is not passed on.
						impl.onRoleChange(role.getName(), role.getDescription());
					} catch (Throwable t) {
						handle(t);
					}
				}
			}
		}

	}

	@Override
	public void onBeforeAddAssociation(Object classPK, String associationClassName, Object associationClassPK) throws ModelListenerException {

	}

	@Override
	public void onBeforeCreate(Role role) throws ModelListenerException {

	}

	@Override
	public void onBeforeRemove(Role role) throws ModelListenerException {

	}

	@Override
	public void onBeforeRemoveAssociation(Object classPK, String associationClassName, Object associationClassPK) throws ModelListenerException {

	}

	@Override
	public void onBeforeUpdate(Role role) throws ModelListenerException {

	}

	/**
	 * The throwable is printed and not rethrown, so the role operation itself is never failed by a
	 * listener.
	 */
	private void handle(Throwable t) {
		t.printStackTrace();
	}

}
