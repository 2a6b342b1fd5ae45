/*
 * Wraps a portal User as a chat friend. Names, portrait, job title and last login come straight
 * from the user. Status details come from a chat status that is loaded from the persistence
 * service on first use and then cached. Friends sort by first name and then by last name, and two
 * instances are equal when their user ids match. The selection flag and color index are plain
 * mutable fields.
 */
package com.obviro.netview.social.dto;

import com.obviro.common.binder.Factory;
import com.obviro.netview.social.support.DTOUtil;
import com.obviro.nva.social.chat.model.IFriend;
import com.obviro.synergy.dm.social.IChatPersistenceService;
import com.obviro.synergy.dm.social.IChatStatus;
import com.liferay.portal.model.User;

import java.util.Date;

public class FriendDTO implements IFriend
{
   private static final long serialVersionUID = 2817761038598681285L;

   User user;
   IChatStatus status;
   /**
    * Set by the two-argument constructor and left null by the one-argument constructor.
    */
   Boolean isOnline;
   public boolean isSelected;
   public int colorIndex;

   public FriendDTO(User user)
   {
      this.user = user;
   }
   
   public FriendDTO(User user, boolean isOnline)
   {
      this.user = user;
      this.isOnline = isOnline;
   }
   
   public long getUserId()
   {
      return user.getUserId();
   }

   @Override
   public String getFirstName()
   {
      return user.getFirstName();
   }

   public String getMiddleName()
   {
      return user.getMiddleName();
   }

   @Override
   public String getLastName()
   {
      return user.getLastName();
   }

   public long getPortraitId()
   {
      return user.getPortraitId();
   }

   public boolean isAwake()
   {
      return status().isAwake();
   }

   public String getFullName()
   {
      // Joins the names with one space and trims the result: first null and last "Lee" gives
      // "Lee", and first "Ana" with last null gives "Ana".
      return String.format("%s%s", 
         (user.getFirstName() != null ? (user.getFirstName() + " ") : ""), 
         (user.getLastName() != null ? user.getLastName() : "")
      ).trim();
   }

   public String getStatusMessage()
   {
      return status().getMessage();
   }

   @Override
   public int compareTo(IFriend o)
   {
      // When this friend has no first name, the first-name step counts as equal and the order
      // falls to the last names.
      int firstNameCmp = 0;
      String myFirstName = this.getFirstName();
      if (myFirstName != null)
         firstNameCmp = myFirstName.compareTo(o.getFirstName());
      return (firstNameCmp != 0 ? firstNameCmp : getLastName().compareTo(o.getLastName()));
   }

   public boolean isOnline()
   {
      IChatStatus s = status();
      return s.isOnline();
   }
   
   public String getJobTitle()
   {
      if (user.getJobTitle() == null)
         return "N/A";
      else
         return user.getJobTitle();
   }

   public Date getLastLogin()
   {
      return user.getLastLoginDate();
   }

   public String getLastLoginDisplay()
   {
      // Uses the shared DTOUtil format; a missing last login shows as N/A.
      if (getLastLogin() != null)
         return DTOUtil.DATE_STANDARD.format(getLastLogin());
      else
         return "N/A";
   }
   
   public boolean isSelected()
   {
      return isSelected;
   }

   public void setSelected(boolean selected)
   {
      isSelected = selected;
   }
   
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      // Folds the 64-bit id into an int by XOR of its high and low halves, then applies 31 * 1 +
      // hash, so id 5 gives 36. This agrees with equals, which compares only ids.
      result = prime * result + (int) (getUserId() ^ (getUserId() >>> 32));
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requires an exact class match, so a subclass instance never equals a FriendDTO with the
      // same id.
      if (getClass() != obj.getClass())
         return false;
      FriendDTO other = (FriendDTO) obj;
      if (getUserId() != other.getUserId())
         return false;
      return true;
   }

   public int getColorIndex()
   {
      return colorIndex;
   }

   public void setColorIndex(int colorIndex)
   {
      this.colorIndex = colorIndex;
   }
   
   private IChatStatus status()
   {
      if (status == null)
      {
         // Fetched once per instance, so later changes in the store are not seen by this object.
         this.status = Factory.getInstance(IChatPersistenceService.class).findUserStatus(this.user.getUserId());
      }
      return this.status;
   }
}
