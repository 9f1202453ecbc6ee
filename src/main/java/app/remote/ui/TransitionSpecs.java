package app.remote.ui;

import app.ui.runtime.lambda.ComposableLambda;

public abstract class TransitionSpecs {
   public static final ComposableLambda fadeIn;
   public static final ComposableLambda fadeOut;
   public static final ComposableLambda slideIn;
   public static final ComposableLambda slideOut;

   static {
      // Each lambda wraps one ButtonContents member under its own fixed key. All four are built
      // once, when the class loads.
      fadeIn = new ComposableLambda(-1158447252, ButtonContents.buttonSecond, false);
      fadeOut = new ComposableLambda(-1573494837, ButtonContents.buttonThird, false);
      slideIn = new ComposableLambda(41487345, ButtonContents.buttonFourth, false);
      slideOut = new ComposableLambda(-1422802172, ButtonContents.textButtonSecond, false);
   }

}
