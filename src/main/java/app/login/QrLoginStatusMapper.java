package app.login;

import account.ApiErrorException;

import java.io.IOException;

public final class QrLoginStatusMapper {
  /**
   * The order of checks decides the result: exact codes are tested before the set lookups, so a
   * code in both maps to the earlier category.
   */
  public static CatalogList fromErrorCode(String errorCode) {
    // A missing code is treated as a network problem rather than a failure.
    if (errorCode == null) {
      return CatalogList.NETWORK;
    }
    if (errorCode.equals("not-found")) {
      return CatalogList.UNAVAILABLE;
    }
    // Both "qr-login-expired" and "qr-login-not-found" map to EXPIRED, while a bare "not-found"
    // maps to UNAVAILABLE.
    if (!errorCode.equals("qr-login-expired")) {
      if (!errorCode.equals("qr-login-not-found")) {
        if (errorCode.equals("qr-login-cancelled")) {
          return CatalogList.CANCELLED;
        }
        if (errorCode.equals("qr-login-scanned-elsewhere")) {
          return CatalogList.SCANNED_ELSEWHERE;
        }
        if (CatalogList.handledCodes.contains(errorCode)) {
          return CatalogList.HANDLED;
        }
        if (errorCode.equals("qr-login-approver-not-eligible")) {
          return CatalogList.NOT_ALLOWED;
        }
        if (CatalogList.deviceNotVerifiedCodes.contains(errorCode)) {
          return CatalogList.DEVICE_NOT_VERIFIED;
        }
        if (!m5.t_2.u0(errorCode, "oidc-account-auth", false)) {
          if (!CatalogList.signInRequiredCodes.contains(errorCode)) {
            // Four rate-limit codes, including capacity, pairing and device verification, all map
            // to RATE_LIMITED.
            if (!errorCode.equals("qr-login-rate-limited")) {
              if (!errorCode.equals("qr-login-capacity")) {
                if (!errorCode.equals("tv-pairing-rate-limited")) {
                  if (!errorCode.equals("login-device-verification-rate-limited")) {
                    if (CatalogList.networkCodes.contains(errorCode) || m5.t_2.u0(errorCode, "account-operation-http-5", false)) {
                      return CatalogList.NETWORK;
                    }
                    // Any code not matched above ends as FAILED.
                    return CatalogList.FAILED;
                  }
                }
              }
            }
            return CatalogList.RATE_LIMITED;
          }
          return CatalogList.SIGN_IN_REQUIRED;
        }
        return CatalogList.SIGN_IN_REQUIRED;
      }
    }
    return CatalogList.EXPIRED;
  }

  /**
   * Any throwable type not listed maps to FAILED.
   */
  public static CatalogList fromThrowable(Throwable throwable) {
    if (throwable instanceof ApiErrorException) {
      // A null code on the exception yields NETWORK.
      return fromErrorCode(((ApiErrorException) throwable).code);
    }
    if (throwable instanceof InvalidQrLoginResponseException) {
      return CatalogList.FAILED;
    }
    if (throwable instanceof IOException) {
      return CatalogList.NETWORK;
    }
    return CatalogList.FAILED;
  }
}
