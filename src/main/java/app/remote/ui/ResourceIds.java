package app.remote.ui;

/**
 * Abstract, and it only groups shared TextRes constants. Each one is built once when the class
 * loads and then reused.
 */
public abstract class ResourceIds {
   /**
    * The numeric ids are not in ascending order. The ordinal field names follow the order of
    * declaration, not id order, so appending a constant does not renumber the others.
    */
   public static final TextRes resourceOne = new TextRes(2131690290);

   public static final TextRes resourceTwo = new TextRes(2131690222);

   public static final TextRes resourceThree = new TextRes(2131690232);

   public static final TextRes resourceFour = new TextRes(2131690258);

   public static final TextRes resourceFive = new TextRes(2131690233);

   public static final TextRes resourceSix = new TextRes(2131690266);

   public static final TextRes resourceSeven = new TextRes(2131690239);

   public static final TextRes resourceEight = new TextRes(2131690238);

   public static final TextRes resourceNine = new TextRes(2131690243);

   public static final TextRes resourceTen = new TextRes(2131690242);

   public static final TextRes resourceEleven = new TextRes(2131690249);

   public static final TextRes resourceTwelve = new TextRes(2131690281);

   public static final TextRes resourceThirteen = new TextRes(2131690264);

   public static final TextRes resourceFourteen = new TextRes(2131690295);

   public static final TextRes resourceFifteen = new TextRes(2131690296);

   public static final TextRes resourceSixteen = new TextRes(2131690284);

   public static final TextRes resourceSeventeen = new TextRes(2131690294);

   public static final TextRes resourceEighteen = new TextRes(2131690297);

   public static final TextRes resourceNineteen = new TextRes(2131690288);

   public static final TextRes resourceTwenty = new TextRes(2131690221);

   public static final TextRes resourceTwentyOne = new TextRes(2131690279);

   public static final TextRes resourceTwentyTwo = new TextRes(2131690278);

   public static final TextRes resourceTwentyThree = new TextRes(2131690250);

   public static final TextRes resourceTwentyFour = new TextRes(2131690293);

   public static final TextRes resourceTwentyFive = new TextRes(2131690292);

   public static final TextRes resourceTwentySix = new TextRes(2131690223);

   public static final TextRes resourceTwentySeven = new TextRes(2131690262);

   public static final TextRes resourceTwentyEight = new TextRes(2131690287);

   public static final TextRes resourceTwentyNine = new TextRes(2131690270);

   public static final TextRes resourceThirty = new TextRes(2131690283);

   public static final TextRes resourceThirtyOne = new TextRes(2131690251);

   public static final TextRes resourceThirtyTwo = new TextRes(2131690244);

   /**
    * A new constant needs its own field. Nothing here collects the constants into a list or looks
    * them up by position.
    */
   public static final TextRes resourceThirtyThree = new TextRes(2131690224);
}
