package account;

/**
 * The legacy-endpoint answer of AccountClient.requestPhoneCode; it carries no state.
 */
public final class AuthPlaceholder implements AuthEventListener {
    public static final AuthPlaceholder INSTANCE = new AuthPlaceholder();
}
