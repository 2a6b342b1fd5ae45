/*
 * Exposes AdapterFactory's listener map by listener type; getListeners gives null when that type
 * has no entry.
 */
package com.obviro.nva;

import java.util.List;

/**
 * Read access to the listeners registered in AdapterFactory.
 * 
 */
public class SecureFactory
{
   public static List<AdapterListener> getListeners(AdapterFactory.ListenerType type)
   {
      return (hasListeners(type) ? AdapterFactory.listeners.get(type) : null);
   }
   
   public static boolean hasListeners(AdapterFactory.ListenerType type)
   {
      return AdapterFactory.listeners.containsKey(type);
   }
}
