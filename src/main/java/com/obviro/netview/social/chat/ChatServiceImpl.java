/*
 * Implements the chat service over a persistence service that is looked up from Factory on each
 * call, and takes the current user from the portlet faces context. Each status write stamps the
 * modified date fifteen minutes ahead of now. updateOnlineState also registers the user with
 * OnlineUser. Read methods log or print a failure and return null. Update methods log a failure
 * and return the status, either as passed in or as returned by the store.
 */
package com.obviro.netview.social.chat;

import com.obviro.common.binder.Factory;
import com.obviro.netview.social.dto.FriendDTO;
import com.obviro.netview.user.OnlineUser;
import com.obviro.nva.social.SocialService;
import com.obviro.nva.social.chat.ChatService;
import com.obviro.nva.social.chat.model.ChatSession;
import com.obviro.nva.social.chat.model.IFriend;
import com.obviro.synergy.dm.social.IChatMessage;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.IChatStatus;
import com.liferay.portal.model.User;
import com.liferay.portal.service.UserLocalServiceUtil;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evmevik.portletfaces.context.PortletFacesContext;

public class ChatServiceImpl implements ChatService
{
   protected static final Log   LOG          = LogFactory.getLog(ChatServiceImpl.class);
   protected static final int   MAX_ENTRIES  = 20;
   /**
    * Fifteen minutes in milliseconds: 60 * 15 * 1000 = 900,000.
    */
   protected static final long  ONLINE_DELTA = 60 * 15 * 1000;

   public IChatStatus getCurrentStatus(long userId) {
      try
      {
         return service().findUserStatus(userId, true);
      }
      catch (Exception e)
      {
         LOG.warn(e.getMessage());
         return null;
      }
   }

   public <T extends IFriend> List<T> getAllUsers()
   {
      return Factory.getInstance(SocialService.class).getAllUsers();
   }

   @Override
   public FriendDTO getFriend(long userId)
   {
      try
      {
         User user = UserLocalServiceUtil.getUser(userId);
         return new FriendDTO(user);
      }
      catch (Exception e)
      {
         LOG.warn(e.getMessage());
         return null;
      }
   }

   public <T extends IChatMessage> List<T> getEntries(ChatSession session) {
      try
      {
         long currentUserId = getContext().getThemeDisplay().getUserId();
         IChatStatus status = getCurrentStatus(currentUserId);
         // If no status is found, status is null and this line throws NullPointerException, which
         // the catch below turns into a null result.
         long createDate = status.getModifiedDate().getTime();
      
         // A new session looks back 24 hours from the last status change.
         if (session.isNew)
         {
            createDate -= 60 * 60 * 24 * 1000;
            // Clearing the flag on the session object makes later calls for the same session skip
            // this branch.
            session.setNew(false);
         }
         
         // Fetches up to MAX_ENTRIES (20) messages between the two session users, then reverses
         // them, so a list returned as [m3, m2, m1] comes back as [m1, m2, m3].
         List<T> entries = service().findMessages(session.getToUser(), session.getFromUser(), MAX_ENTRIES);
         Collections.reverse(entries);

         return entries;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
   }
   
   public boolean addEntry(long toUserId, String content)
   {
      // The sender is the current theme display's user and is not a parameter.
      return service().addMessage(getContext().getThemeDisplay().getUserId(), toUserId, content);
   }

   public IChatStatus updateOnlineState(IChatStatus status)
   {
      try
      {
         // The date is set in the future: a call at time t stores t + 900,000 ms.
         status.setModifiedDate(System.currentTimeMillis() + ONLINE_DELTA);
         status.setOnline(true);
         status = service().updateStatus(status);
         // Registration with OnlineUser runs only if the store update did not throw, and Throwable
         // is caught, so even an Error still leaves the method returning the status.
         OnlineUser.getInstance().addUser(status.getUserId());
      }
      catch (Throwable t)
      {
         LOG.warn(t.getMessage());
      }
      return status;
   }

   public IChatStatus updateStatus(IChatStatus status)
   {
      try
      {
         status.setModifiedDate(System.currentTimeMillis() + ONLINE_DELTA);
         // Unlike updateOnlineState, this keeps the online flag as given and does not touch
         // OnlineUser.
         status = service().updateStatus(status);
      }
      catch (Exception e)
      {
         LOG.warn(e.getMessage());
      }
      return status;
   }
   
   public void forceStatus(long userId, boolean isOnline)
   {
      long timestamp = System.currentTimeMillis() + ONLINE_DELTA;
      try
      {
         IChatPersistenceService service = service();
         IChatStatus status = service.findUserStatus(userId, true);
         status.setOnline(isOnline);
         // Going offline stores 0 as the modified date instead of the future stamp.
         status.setModifiedDate(isOnline ? timestamp : 0);
         service.updateStatus(status);
      }
      catch (Exception e)
      {
         // Don't care if status wasn't updated.
      }
   }

   private PortletFacesContext getContext()
   {
      return PortletFacesContext.getInstance();
   }
   
   /**
    * Looked up from Factory on every call rather than held in a field.
    */
   private IChatPersistenceService service()
   {
      return Factory.getInstance(IChatPersistenceService.class);
   }
}
