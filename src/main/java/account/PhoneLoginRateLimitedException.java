/*
 * Rejection with the fixed message phone-login-rate-limited, carrying an optional wait in seconds
 * that may be null.
 */
package account;

public final class PhoneLoginRateLimitedException extends IllegalArgumentException {
    public final Integer retryAfterSeconds;

    public PhoneLoginRateLimitedException(Integer num) {
        super("phone-login-rate-limited");
        this.retryAfterSeconds = num;
    }
}
