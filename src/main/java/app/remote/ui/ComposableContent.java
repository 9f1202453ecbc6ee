/*
 * A composable content function that holds the drawer's list data and callbacks. When invoked, it
 * places a RemoteDrawerTrack inside AppBarComponents.BoxWithContent. The composer may skip this
 * work when the changed flags say nothing changed.
 */
package app.remote.ui;

import androidx.compose.foundation.layout.FillElement;

import app.core.functions.Function1;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.ui.runtime.Composer;
import app.ui.runtime.lambda.ComposableLambdaKt;

import java.util.ArrayList;
import java.util.List;

public final class ComposableContent implements Function2 {
   public final List items;
   public final ArrayList rows;
   public final Object title;
   public final boolean enabled;
   public final Function1 onSelect;
   public final boolean visible;
   public final boolean selectable;
   public final Function1 onDismiss;

   public ComposableContent(List var1, ArrayList var2, Object var3, boolean var4, Function1 var5, boolean var6, boolean var7, Function1 var8) {
      this.items = var1;
      this.rows = var2;
      this.title = var3;
      this.enabled = var4;
      this.onSelect = var5;
      this.visible = var6;
      this.selectable = var7;
      this.onDismiss = var8;
   }

   @Override
   public final Object invoke(Object var1, Object var2) {
      // Composes unless the low two bits of the flags equal 2 and the composer reports that it is
      // skipping. For example, flags 2 with a skipping composer go to skipToGroupEnd, while flags
      // 3 always compose. All eight fields go to the new RemoteDrawerTrack in the order they were
      // given to the constructor.
      if ((((Number)var2).intValue() & 3) != 2 || !((Composer)var1).getSkipping()) {
         FillElement var4 = androidx.compose.foundation.layout.d_2.a;
         AppBarComponents
                 .BoxWithContent(
                         var4, ComposableLambdaKt.composableLambda(-1499290591, new RemoteDrawerTrack(this.items, this.rows, this.title, this.enabled, this.onSelect, this.visible, this.selectable, this.onDismiss), (Composer)var1), (Composer)var1, 54
                 );
      } else {
         ((Composer)var1).skipToGroupEnd();
      }

      return Unit.INSTANCE;
   }
}
