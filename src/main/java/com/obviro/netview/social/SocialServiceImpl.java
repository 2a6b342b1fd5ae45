/*
 * Serves social lookups from Liferay's user service and turns each User into a friend DTO through
 * DTOUtil. When organizations are enabled, counts and user lists are limited to members of the
 * current user's sites. Otherwise they cover all users, and listing is capped at the first 1000.
 * The all-users count lives in static fields that every instance shares, and shouldUpdateCount
 * decides when it is fetched again. Asset sharing is passed to the chat persistence service
 * obtained from the binder factory.
 */
package com.obviro.netview.social;

import com.obviro.common.binder.Factory;
import com.obviro.netview.social.support.DTOUtil;
import com.obviro.nva.portal.PortalProps;
import com.obviro.nva.social.SocialException;
import com.obviro.nva.social.SocialService;
import com.obviro.nva.social.chat.model.IFriend;
import com.obviro.nvcore.function.Functions;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.dto.SharedAsset;
import com.google.common.collect.Lists;
import com.liferay.portal.kernel.cache.Lifecycle;
import com.liferay.portal.kernel.cache.ThreadLocalCacheManager;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.PrincipalThreadLocal;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.portal.util.comparator.UserFirstNameComparator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evmevik.portletfaces.context.PortletFacesContext;

public class SocialServiceImpl implements SocialService {

    private static final Log LOG = LogFactory.getLog(SocialServiceImpl.class);
    /**
     * Subtracted from Liferay's raw user count; for example, a raw count of 12 is reported as 10.
     */
    private static final int SYSTEM_USER_VARIANCE = 2;
    /**
     * Stays -1 until the first successful fetch, and keeps its last value when a later fetch
     * throws.
     */
    private static int userCount = -1;
    /**
     * Zero means no refresh has been attempted yet.
     */
    private static long lastUpdate;

    @Override
    public int getAllUsersCount() {
        if (shouldUpdateCount()) {
            try {
                userCount = UserLocalServiceUtil.getUsersCount() - SYSTEM_USER_VARIANCE;
            }
            catch (SystemException e) {
            }
        }
        return userCount;
    }

    @Override
    public int getScopedUsersCount() {
        if (PortalProps.getInstance().isOrganizationsEnabled() == false) {
            return getAllUsersCount();
        }
        // Members are summed per site, so a user who belongs to two of the current user's sites is
        // counted twice.
        int total = 0;
        try {
            User currentUser = UserLocalServiceUtil.getUser(PortletFacesContext.getInstance().getUserId());
            for (Group g : currentUser.getMySites()) {
                total += UserLocalServiceUtil.getGroupUsersCount(g.getGroupId());
            }
        }
        catch (Throwable t) {
            // On failure the partial total gathered so far is returned, which is 0 if the first
            // lookup failed.
            LOG.warn(t.getMessage());
            if (LOG.isTraceEnabled()) {
                t.printStackTrace();
            }
        }
        return total;
    }

    @Override
    public <T extends IFriend> List<T> getAllUsers() {
        try {
            if (PortalProps.getInstance().isOrganizationsEnabled()) {
                List<User> users = Lists.newArrayList();
                long userId = PortletFacesContext.getInstance().getUserId();
                User currentUser = UserLocalServiceUtil.getUser(userId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(Thread.currentThread().getId() + " :: " + userId + ", currentUser = "
                            + currentUser.getUserId() + ", " + currentUser.getScreenName() + ", "
                            + PrincipalThreadLocal.getUserId());
                }
                // Discards request-scoped cached user entries before the per-site lookups run.
                ThreadLocalCacheManager.getThreadLocalCache(Lifecycle.REQUEST,
                    "com.liferay.portal.model.impl.UserImpl").removeAll();
                for (Group g : currentUser.getMySites()) {
                    // A site whose lookup throws is skipped, and the remaining sites are still
                    // read.
                    try {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Site: " + g.getName() + " , " + g.getGroupId());
                        }
                        List<User> groupUsers = UserLocalServiceUtil.getGroupUsers(g.getGroupId());
                        if (groupUsers != null) {
                            // Lists from each site are appended without removing duplicates at
                            // this point.
                            users.addAll(groupUsers);
                        }
                    }
                    catch (Throwable e) {
                    }
                }
                return Functions.foreach(users, DTOUtil.userToFriendDTO(), true);
            }
            else {
                // Asks for the user range 0 to 1000, so at most the first 1000 users are returned.
                List<User> users = UserLocalServiceUtil.getUsers(0, 1000);
                return Functions.foreach(users, DTOUtil.userToFriendDTO(), true);
            }
        }
        catch (SystemException e) {
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // Null, not an empty list, is returned after any failure.
        return null;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <T extends IFriend> T getUser(long userId) {
        try {
            // The cast to the caller's T is unchecked.
            return (T) DTOUtil.userToFriendDTO(true).apply(UserLocalServiceUtil.getUser(userId));
        }
        catch (Exception e) {
            // A missing user or a failed conversion both give null.
            return null;
        }
    }

    @Override
    public <T extends IFriend> List<T> search(String keywords) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
        try {
            // Searches approved users in the current company with no extra parameters and returns
            // up to 200 results, sorted by first name ascending.
            List<User> users = UserLocalServiceUtil.search(PortletFacesContext.getInstance().getCompanyId(), keywords,
                WorkflowConstants.STATUS_APPROVED, params, 0, 200, new UserFirstNameComparator(true));
            return Functions.foreach(users, DTOUtil.userToFriendDTO(), true);
        }
        catch (SystemException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public <T extends SharedAsset> void shareAsset(long toUserId, String message, T asset) throws SocialException {
        try {
            // The sender comes from the theme display's user id, not from the context's getUserId
            // used elsewhere in this class.
            long currentUserId = PortletFacesContext.getInstance().getThemeDisplay().getUserId();
            IChatPersistenceService chatPersistService = Factory.getInstance(IChatPersistenceService.class);
            chatPersistService.shareAsset(currentUserId, toUserId, message, asset);
        }
        catch (Exception e) {
            // Only the message is carried over, so the original cause is not attached.
            throw new SocialException(e.getMessage());
        }
    }

    /**
     * Once the count exceeds 3 it is never fetched again. Otherwise the first call triggers a
     * fetch, and later calls trigger one only after enough time has passed. The timestamp is
     * recorded before the fetch runs, so a failed fetch still has to wait out the interval.
     */
    private boolean shouldUpdateCount() {
        /* Only incur the hits when no meaningful data found */
        if (userCount > 3) {
            return false;
        }
        if (lastUpdate == 0) {
            lastUpdate = System.currentTimeMillis();
            return true;
        }
        long diff = System.currentTimeMillis() - lastUpdate;
        // toMinutes truncates, so at least two whole minutes must pass; for example, 119,999 ms
        // gives 1 and no refresh, while 120,000 ms gives 2 and a refresh.
        if (TimeUnit.MILLISECONDS.toMinutes(diff) > 1) {
            lastUpdate = System.currentTimeMillis();
            return true;
        }
        return false;
    }

}
