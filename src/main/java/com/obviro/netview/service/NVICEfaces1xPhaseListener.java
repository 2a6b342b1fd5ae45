/*
 * Before every JSF lifecycle phase, brings the thread-local permission checker and the Liferay
 * principal into line with the user id from the portlet faces context. The permission checker is
 * fixed first and the principal second, and both receive the same user id. If the user id lookup
 * throws, the id stays null. In that case the checker is replaced only when it is missing or
 * invalid, and the principal is left as it is. Errors in either step are logged and not rethrown,
 * so the phase continues either way.
 */
package com.obviro.netview.service;

import com.liferay.portal.security.auth.PrincipalThreadLocal;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.evmevik.liferayadapter.PermissionCheckerWrapper;
import org.evmevik.liferayadapter.PermissionThreadLocal;
import org.evmevik.portletfaces.context.PortletFacesContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class NVICEfaces1xPhaseListener implements PhaseListener {

    private static final long serialVersionUID = 6359358023340658006L;
    private static final Logger logger = LoggerFactory.getLogger(NVICEfaces1xPhaseListener.class);
    /**
     * One shared context instance is obtained when the class loads and is used by every call.
     */
    private static final PortletFacesContext portletFacesContext = PortletFacesContext.getInstance();

    @Override
    public void afterPhase(PhaseEvent phaseEvent) {
    }

    @Override
    public void beforePhase(PhaseEvent phaseEvent) {
        Long userId = null;
        try {
            userId = portletFacesContext.getUserId();
        }
        catch (Exception e) {
            // no user available; userId stays null
        }
        fixPermissionChecker(userId);
        fixPrincipal(userId);
    }

    @Override
    public PhaseId getPhaseId() {
        // ANY_PHASE makes beforePhase run ahead of each phase, not just one.
        return PhaseId.ANY_PHASE;
    }

    protected void fixPrincipal(Long userId) {
        try {
            String name = PrincipalThreadLocal.getName();
            // The principal is set only when a user is known and either no name is stored yet or
            // the stored id differs from that user.
            if (userId != null && (name == null || PrincipalThreadLocal.getUserId() != userId.longValue())) {
                PrincipalThreadLocal.setName(userId.longValue());
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected void fixPermissionChecker(Long userId) {
        try {
            PermissionCheckerWrapper permissionChecker = PermissionThreadLocal.getPermissionChecker();
            // The checker is replaced when it is absent, reports itself invalid, or belongs to a
            // different user than the known one.
            if (permissionChecker == null || permissionChecker.isValid() == false
                    || (userId != null && permissionChecker.getUserId() != userId)) {
                permissionChecker = portletFacesContext.getPermissionChecker();
                // The new checker is stored back in the thread local, so later code on this thread
                // sees it.
                PermissionThreadLocal.setPermissionChecker(permissionChecker);
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
