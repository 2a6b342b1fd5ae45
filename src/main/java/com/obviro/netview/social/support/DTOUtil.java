/*
 * Holds a shared date format and a function that turns portal users into FriendDTOs. The function
 * skips the default user and, unless bypassed, the current user. It captures the current user id
 * and the set of online users once, when the function is constructed.
 */
package com.obviro.netview.social.support;

import com.obviro.netview.social.dto.FriendDTO;
import com.obviro.netview.user.OnlineUser;
import com.obviro.nvcore.function.IFunction;
import com.liferay.portal.model.User;

import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.evmevik.portletfaces.context.PortletFacesContext;

public class DTOUtil
{   
   public static final FastDateFormat DATE_STANDARD = FastDateFormat.getInstance("MM/dd/yy hh:mm aa");

   public static UserToFriendDTO userToFriendDTO()
   {
      return new UserToFriendDTO();
   }

   public static UserToFriendDTO userToFriendDTO(boolean bypassCurrent)
   {
      return new UserToFriendDTO(bypassCurrent);
   }

   public static class UserToFriendDTO implements IFunction<User, FriendDTO>
   {
      long currentUser;
      Set<Long> online;

      public UserToFriendDTO()
      {
         this.currentUser = PortletFacesContext.getInstance().getUserId();
         this.online =OnlineUser.getInstance().getUsers(); 
      }
      
      public UserToFriendDTO(boolean byPassCurrentUserCheck)
      {
         // With the bypass, currentUser is -1, so apart from the default user only a user whose id
         // is -1 would be skipped.
         if (!byPassCurrentUserCheck)
            this.currentUser = PortletFacesContext.getInstance().getUserId();
         else
            this.currentUser = -1;
         this.online =OnlineUser.getInstance().getUsers(); 
      }
      
      @Override
      public FriendDTO apply(User from)
      {
         if (from.getUserId() != currentUser && !from.isDefaultUser())
            return new FriendDTO(from, online.contains(from.getUserId()));
         // Skipped users map to null rather than being left out.
         return null;
      }
   }
}
