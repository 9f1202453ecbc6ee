/*
 * An IllegalStateException with a fixed message, which QrLoginStatusMapper.fromThrowable maps to
 * LoginError.FAILED.
 */
package app.login;

public final class InvalidQrLoginResponseException extends IllegalStateException {

  public InvalidQrLoginResponseException() {
    super("invalid-qr-login-response");
  }
}
