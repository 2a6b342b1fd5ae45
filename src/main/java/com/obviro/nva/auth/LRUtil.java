/*
 * Small helpers for the portlet and permission context. test prints details of the portlet faces
 * context to standard output, and print renders an authentication as one line. The getters take
 * the current portlet request from the JSF context and the current user id from the thread-bound
 * permission checker.
 */
package com.obviro.nva.auth;

import java.util.Arrays;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.portlet.PortletRequest;

import org.evmevik.liferayadapter.PermissionThreadLocal;
import org.evmevik.portletfaces.context.PortletFacesContext;

public class LRUtil
{
   public static void test()
   {
      System.out.println("TEST...");
      // Any Exception while reading the context is printed and swallowed, so it does not
      // propagate.
      try
      {
         PortletFacesContext context = PortletFacesContext.getInstance();
         System.out.println("context = " + context);
         System.out.println("CompanyId = " + context.getCompanyId());
         System.out.println("PortletNameSpace = " + context.getPortletNamespace());
         System.out.println("UserId = " + context.getUserId());
         System.out.println("DisplayName = " + context.getPortlet().getDisplayName());
         System.out.println("Init Params = " + context.getPortlet().getInitParams());
         System.out.println("Modes = " + context.getPortlet().getAllPortletModes());
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * A readable line of the auth; the password is never shown.
    */
   public static String print(IAuthentication auth)
   {
      // Servers are rendered with Arrays.toString, for example "[a, b]", and a null array gives
      // "null".
      return "domain " + auth.getInstanceId() + " (" + auth.getInstanceName() + "), user " + auth.getUserId()
            + " as " + auth.getUser() + ", servers " + Arrays.toString(auth.getServers());
   }

   public static PortletRequest getPortletRequest()
   {
      // Must run during a faces request; outside one the current instance is null.
      FacesContext fc = FacesContext.getCurrentInstance();
      ExternalContext ec = fc.getExternalContext();
      Object request = ec.getRequest();
      // A request that is not a PortletRequest, such as a plain servlet request, yields null.
      if (request != null && request instanceof PortletRequest)
         return (PortletRequest) request;
      return null;
   }

   public static long getCurrentUserId()
   {
      // Reads the user from the permission checker bound to the current thread, so one must
      // already be set there.
      return PermissionThreadLocal.getPermissionChecker().getUserId();
   }
}
