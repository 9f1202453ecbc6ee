/*
 * Holds one lazily created Registry plus two static collections.
 */
package app.registry;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {

   public static Registry instance;
   public static ArrayList pending;
   public static final ConcurrentHashMap entries = new ConcurrentHashMap();

   /**
    * The first call creates the instance and a fresh pending list. Later calls return that same
    * instance and leave pending untouched, while entries exists from class load on.
    */
   public static Registry getInstance() {
      if (instance == null) {
         Registry registry = new Registry();
         pending = new ArrayList();
         instance = registry;
      }
      return instance;
   }
}
