/*
 * Maps the friendly URL segment "chat" to the portlet with id 600_WAR_netview. It reads no
 * parameters from incoming friendly URLs, and buildPath returns null, so it never produces a
 * friendly path.
 */
package com.obviro.netview.social.chat;

import com.liferay.portal.kernel.portlet.BaseFriendlyURLMapper;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;

import java.util.Map;

public class ChatFriendlyURLMapper extends BaseFriendlyURLMapper
{
   private static final String _MAPPING = "chat";
   private static final String _PORTLET_ID = "600_WAR_netview";
   
   public String getMapping()
   {
      return _MAPPING;
   }

   public void populateParams(String friendlyURL,
         Map<String, String[]> parameters, Map<String, Object> params)
   {
   }

   public String buildPath(LiferayPortletURL portletURL)
   {
      return null;
   }

   public String getPortletId()
   {
      return _PORTLET_ID;
   }
}
