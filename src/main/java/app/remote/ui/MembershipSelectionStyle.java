/*
 * An immutable value holding a stroke colour, a stroke width and a fill colour, with value-based
 * equality. The colours are packed long values and the width is a float.
 */
package app.remote.ui;


public final class MembershipSelectionStyle {
   public static final MembershipSelectionStyleFactory Companion = new MembershipSelectionStyleFactory();
   public final long stroke;
   public final float strokeWidth;
   public final long fill;

   /**
    * The width comes first in the argument list but is stored second. Callers pass (width, stroke,
    * fill), so (2, a, b) gives a stroke of a with width 2.0 and a fill of b.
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
         // Colors compare as packed longs and the width as a Dp float; hashCode hashes the
         // same three values. Both methods must change together.
         if (this.stroke != var4.stroke || Float.compare(this.strokeWidth, var4.strokeWidth) != 0 || this.fill != var4.fill) {
            var2 = false;
            return var2;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Builds the hash as (h(stroke)*31 + h(width))*31 + h(fill), combining the three fields that
      // equals compares.
      int var1 = Long.hashCode(this.stroke) * 31;
      int var2 = (var1 + Float.hashCode(this.strokeWidth)) * 31;
      return Long.hashCode(this.fill) + var2;
   }

   @Override
   public final String toString() {
      String var1 = "Color(0x" + Long.toHexString(this.stroke) + ")";
      // A NaN width prints as Dp.Unspecified. Otherwise the float text gets a ".dp" suffix, so
      // 2.0f prints as "2.0.dp".
      String var2 = Float.isNaN(this.strokeWidth) ? "Dp.Unspecified" : this.strokeWidth + ".dp";
      String var3 = "Color(0x" + Long.toHexString(this.fill) + ")";
      return "MembershipSelectionStyle(stroke=" + var1 + ", strokeWidth=" + var2 + ", fill=" + var3 + ")";
   }

}
