package app.remote.ui;

import app.ui.ThemeColors;

public final class MembershipSelectionStyleFactory {
   /**
    * true gives stroke width 2, tertiaryColor stroke and borderColor fill. false gives width 1,
    * foregroundDark stroke and primaryColor fill.
    */
   public static MembershipSelectionStyle createStyle(boolean var1) {
      MembershipSelectionStyle var2;
      if (var1) {
         var2 = new MembershipSelectionStyle(2, ColorPalette.tertiaryColor, ColorPalette.borderColor);
      } else {
         long var3 = ThemeColors.foregroundDark;
         var2 = new MembershipSelectionStyle(1, var3, ColorPalette.primaryColor);
      }

      return var2;
   }
}
