/*
 * Holds a single static HashMap, created once when the class loads.
 */
package app.remote.ui;

import java.util.HashMap;

public abstract class CacheRegistry {
   public static final HashMap registry;

   static {
      registry = new HashMap();
   }

}
