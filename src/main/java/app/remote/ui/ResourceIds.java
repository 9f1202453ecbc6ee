/*
 * Thirty-three shared ResourceString constants, each wrapping one integer resource id and created
 * once when the class initializes. The class is abstract and declares nothing else, so its values
 * are reached only through these static fields.
 */
package app.remote.ui;

public abstract class ResourceIds {
   /**
    * Field order does not follow id order: resourceOne wraps a larger id than resourceTwo, so the
    * number in a field's name says nothing about its id.
    */
   public static final ResourceString resourceOne = new ResourceString(2131690290);

   public static final ResourceString resourceTwo = new ResourceString(2131690222);

   public static final ResourceString resourceThree = new ResourceString(2131690232);

   public static final ResourceString resourceFour = new ResourceString(2131690258);

   public static final ResourceString resourceFive = new ResourceString(2131690233);

   public static final ResourceString resourceSix = new ResourceString(2131690266);

   public static final ResourceString resourceSeven = new ResourceString(2131690239);

   public static final ResourceString resourceEight = new ResourceString(2131690238);

   public static final ResourceString resourceNine = new ResourceString(2131690243);

   public static final ResourceString resourceTen = new ResourceString(2131690242);

   public static final ResourceString resourceEleven = new ResourceString(2131690249);

   public static final ResourceString resourceTwelve = new ResourceString(2131690281);

   public static final ResourceString resourceThirteen = new ResourceString(2131690264);

   /**
    * resourceFourteen, resourceFifteen and resourceEighteen wrap three consecutive ids at the top
    * of the range, while resourceSeventeen sits just below them.
    */
   public static final ResourceString resourceFourteen = new ResourceString(2131690295);

   public static final ResourceString resourceFifteen = new ResourceString(2131690296);

   public static final ResourceString resourceSixteen = new ResourceString(2131690284);

   public static final ResourceString resourceSeventeen = new ResourceString(2131690294);

   public static final ResourceString resourceEighteen = new ResourceString(2131690297);

   public static final ResourceString resourceNineteen = new ResourceString(2131690288);

   /**
    * resourceTwenty holds the smallest id in the class, and resourceEighteen the largest.
    */
   public static final ResourceString resourceTwenty = new ResourceString(2131690221);

   public static final ResourceString resourceTwentyOne = new ResourceString(2131690279);

   public static final ResourceString resourceTwentyTwo = new ResourceString(2131690278);

   public static final ResourceString resourceTwentyThree = new ResourceString(2131690250);

   public static final ResourceString resourceTwentyFour = new ResourceString(2131690293);

   public static final ResourceString resourceTwentyFive = new ResourceString(2131690292);

   public static final ResourceString resourceTwentySix = new ResourceString(2131690223);

   public static final ResourceString resourceTwentySeven = new ResourceString(2131690262);

   public static final ResourceString resourceTwentyEight = new ResourceString(2131690287);

   public static final ResourceString resourceTwentyNine = new ResourceString(2131690270);

   public static final ResourceString resourceThirty = new ResourceString(2131690283);

   public static final ResourceString resourceThirtyOne = new ResourceString(2131690251);

   public static final ResourceString resourceThirtyTwo = new ResourceString(2131690244);

   /**
    * All thirty-three ids are distinct, lying between 2131690221 and 2131690297, so adding a field
    * with one of them would make two fields wrap equal values.
    */
   public static final ResourceString resourceThirtyThree = new ResourceString(2131690224);
}
