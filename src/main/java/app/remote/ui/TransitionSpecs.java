/*
 * Holds four static composable lambda instances, each built once at class load from a
 * ButtonContents member under its own fixed key.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;


public abstract class TransitionSpecs {
   public static final ComposableLambda fadeIn;
   public static final ComposableLambda fadeOut;
   public static final ComposableLambda slideIn;
   public static final ComposableLambda slideOut;

   static {
      // Each key is a fixed integer identity for its lambda. The false argument is passed
      // unchanged to composableLambdaInstance.
      fadeIn = ComposableLambdaKt.composableLambdaInstance(-1158447252, false, ButtonContents.buttonSecond);
      fadeOut = ComposableLambdaKt.composableLambdaInstance(-1573494837, false, ButtonContents.buttonThird);
      slideIn = ComposableLambdaKt.composableLambdaInstance(41487345, false, ButtonContents.buttonFourth);
      slideOut = ComposableLambdaKt.composableLambdaInstance(-1422802172, false, ButtonContents.textButtonSecond);
   }

}
