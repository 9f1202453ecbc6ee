/*
 * Builds three shared y0.a_2 values once, when the class initializes, and keeps them as static
 * fields.
 */
package app.login;

public abstract class LoginComposables {

  public static final y0.a_2 lambdaPrimary;
  public static final y0.a_2 lambdaSecondary;
  public static final y0.a_2 lambdaTertiary;

  static {
    // Each value gets its own int key together with false. modeZero, CenteredPageContent.INSTANCE
    // and modeOne are the wrapped functions.
    lambdaPrimary = new y0.a_2(-1975587026, ModeLambda.modeZero, false);
    lambdaSecondary = new y0.a_2(1505145251, CenteredPageContent.INSTANCE, false);
    lambdaTertiary = new y0.a_2(1430008344, ModeLambda.modeOne, false);
  }
}
