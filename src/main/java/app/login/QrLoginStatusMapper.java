/*
 * Converts QR-login failures into LoginError values. fromThrowable dispatches on the exception
 * type and sends API errors to fromErrorCode, which tests the code string against fixed strings,
 * prefixes and code sets in a fixed order.
 */
package app.login;

import account.ApiErrorException;

import java.io.IOException;

public final class QrLoginStatusMapper {
  public static LoginError fromErrorCode(String errorCode) {
    // A null code is treated as a network failure.
    if (errorCode == null) {
      return LoginError.NETWORK;
    }
    if (errorCode.equals("not-found")) {
      return LoginError.UNAVAILABLE;
    }
    // Both "qr-login-expired" and "qr-login-not-found" fall through to EXPIRED. Plain "not-found"
    // was already mapped to UNAVAILABLE above.
    if (!errorCode.equals("qr-login-expired")) {
      if (!errorCode.equals("qr-login-not-found")) {
        if (errorCode.equals("qr-login-cancelled")) {
          return LoginError.CANCELLED;
        }
        if (errorCode.equals("qr-login-scanned-elsewhere")) {
          return LoginError.SCANNED_ELSEWHERE;
        }
        // Checks run top to bottom and the first match wins. A code found both in handledCodes and
        // in a later set gives HANDLED.
        if (LoginError.handledCodes.contains(errorCode)) {
          return LoginError.HANDLED;
        }
        if (errorCode.equals("qr-login-approver-not-eligible")) {
          return LoginError.NOT_ALLOWED;
        }
        if (LoginError.deviceNotVerifiedCodes.contains(errorCode)) {
          return LoginError.DEVICE_NOT_VERIFIED;
        }
        // Any code starting with "oidc-account-auth", for example "oidc-account-auth-expired",
        // gives SIGN_IN_REQUIRED before the signInRequiredCodes set is consulted.
        if (!errorCode.startsWith("oidc-account-auth")) {
          if (!LoginError.signInRequiredCodes.contains(errorCode)) {
            // Each of the four rate-limit codes reaches the RATE_LIMITED return below.
            if (!errorCode.equals("qr-login-rate-limited")) {
              if (!errorCode.equals("qr-login-capacity")) {
                if (!errorCode.equals("tv-pairing-rate-limited")) {
                  if (!errorCode.equals("login-device-verification-rate-limited")) {
                    // For example, "account-operation-http-503" gives NETWORK unless an earlier
                    // check already matched it. Anything left unmatched gives FAILED.
                    if (LoginError.networkCodes.contains(errorCode) || errorCode.startsWith("account-operation-http-5")) {
                      return LoginError.NETWORK;
                    }
                    return LoginError.FAILED;
                  }
                }
              }
            }
            return LoginError.RATE_LIMITED;
          }
          return LoginError.SIGN_IN_REQUIRED;
        }
        return LoginError.SIGN_IN_REQUIRED;
      }
    }
    return LoginError.EXPIRED;
  }

  public static LoginError fromThrowable(Throwable throwable) {
    if (throwable instanceof ApiErrorException) {
      // The code is passed on as returned, so a null code gives NETWORK.
      return fromErrorCode(((ApiErrorException) throwable).getCode());
    }
    // Checked before IOException. A malformed response counts as a failure, not a connectivity
    // problem.
    if (throwable instanceof InvalidQrLoginResponseException) {
      return LoginError.FAILED;
    }
    if (throwable instanceof IOException) {
      return LoginError.NETWORK;
    }
    return LoginError.FAILED;
  }
}
