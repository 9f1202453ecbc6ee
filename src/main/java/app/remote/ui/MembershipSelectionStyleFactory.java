/*
 * Chooses between two fixed MembershipSelectionStyle values according to whether an item is
 * selected.
 */
package app.remote.ui;

import androidx.compose.ui.graphics.ColorKt;

public final class MembershipSelectionStyleFactory {
   public static MembershipSelectionStyle createStyle(boolean var1) {
      MembershipSelectionStyle var2;
      // A true flag gives width 2 with the tertiary stroke and the border fill. A false flag gives
      // width 1, the ColorKt colour below and the primary fill.
      if (var1) {
         var2 = new MembershipSelectionStyle(2, ColorPalette.tertiaryColor, ColorPalette.borderColor);
      } else {
         long var3 = ColorKt.Color(4281216558L); // ThemeColors.foregroundDark (0xFF2E2E2E): a Kotlin Color that Java cannot read
         var2 = new MembershipSelectionStyle(1, var3, ColorPalette.primaryColor);
      }

      return var2;
   }
}
