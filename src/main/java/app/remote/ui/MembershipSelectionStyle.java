package app.remote.ui;

import app.text.StringBuilders;
import app.ui.graphics.Color;
import app.ui.unit.Dp;

/**
 * Value type holding stroke and fill as packed color longs and strokeWidth as a Dp float.
 */
public final class MembershipSelectionStyle {
   public static final MembershipSelectionStyleFactory Companion = new MembershipSelectionStyleFactory();
   public final long stroke;
   public final float strokeWidth;
   public final long fill;

   /**
    * Parameter order is width, stroke, fill, which differs from field order. createStyle depends
    * on this order.
    */
   public MembershipSelectionStyle(float var3, long var1, long var4) {
      this.stroke = var1;
      this.strokeWidth = var3;
      this.fill = var4;
   }

   @Override
   public final boolean equals(Object var1) {
      if (this != var1) {
         boolean var2;
         if (!(var1 instanceof MembershipSelectionStyle)) {
            var2 = false;
            return var2;
         }

         MembershipSelectionStyle var4 = (MembershipSelectionStyle)var1;
         // Colors and width are compared through the Color and Dp helpers, and hashCode hashes the
         // same three values. Both methods must change together.
         if (!Color.equalsImpl(this.stroke, var4.stroke) || !Dp.equalsImpl(this.strokeWidth, var4.strokeWidth) || !Color.equalsImpl(this.fill, var4.fill)) {
            var2 = false;
            return var2;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      int var3 = Color.hashSeed;
      // The hash is built in order: stroke hash times 31, mixed with the width using 31, then the
      // fill hash is added.
      int var1 = Long.hashCode(this.stroke) * 31;
      int var2 = CodeHelpers.mixFloatHash(this.strokeWidth, var1, 31);
      return Long.hashCode(this.fill) + var2;
   }

   @Override
   public final String toString() {
      String var1 = Color.toStringImpl(this.stroke);
      String var2 = Dp.toStringImpl(this.strokeWidth);
      String var3 = Color.toStringImpl(this.fill);
      return org.bouncycastle.jcajce.provider.digest.a_2.f(
              StringBuilders.builderOf("MembershipSelectionStyle(stroke=", var1, ", strokeWidth=", var2, ", fill="), var3, ")");
   }

}
