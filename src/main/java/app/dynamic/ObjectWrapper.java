/*
 * Binder stub that carries any payload object and passes the IObjectWrapper descriptor string to
 * StubBase.
 */
package app.dynamic;

import app.binder.StubBase;

public final class ObjectWrapper extends StubBase {
   public final Object payload;


   public ObjectWrapper(Object payload) {
      super("com.google.android.gms.dynamic.IObjectWrapper");
      this.payload = payload;
   }
}
