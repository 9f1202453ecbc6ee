package account;

public final class LoginStateLookup {

    // Returns the state whose value matches, or AUTHING when none does.
    public static LoginState fromValue(String str) {
        for (LoginState loginState : LoginState.getEntries()) {
            if (loginState.getValue().equals(str)) {
                return loginState;
            }
        }
        return LoginState.AUTHING;
    }
}
