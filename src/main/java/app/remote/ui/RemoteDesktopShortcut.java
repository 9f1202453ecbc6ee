/*
 * A value type that holds a set of modifier keys. Two instances are equal when their sets are
 * equal.
 */
package app.remote.ui;

import java.util.Set;

public final class RemoteDesktopShortcut {
   public final Set modifiers;

   public RemoteDesktopShortcut(Set var1) {
      this.modifiers = var1;
   }

   @Override
   public final boolean equals(Object var1) {
      if (this != var1) {
         boolean var2;
         if (!(var1 instanceof RemoteDesktopShortcut) || !this.modifiers.equals(((RemoteDesktopShortcut)var1).modifiers)) {
            var2 = false;
            return var2;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Hashes only the set plus a fixed constant, which matches equals because equals also
      // compares only the set. A null set throws here and in equals.
      return this.modifiers.hashCode() + 72391355;
   }

   @Override
   public final String toString() {
      // The key code is fixed text. Only the modifier set varies between instances.
      return "RemoteDesktopShortcut(code=KeyD, modifiers=" + this.modifiers + ")";
   }

}
