package account;

public final class LoginStateLookup {

    // Returns the state whose value matches, or AUTHING when none does.
    public static LoginState fromValue(String str) {
        Y4.b_2 entries = LoginState.$ENTRIES;
        A5.h_2 it = new A5.h_2(5, entries);
        Object next;
        do {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
        } while (!((LoginState) next).value.equals(str));
        LoginState loginState = (LoginState) next;
        return loginState == null ? LoginState.AUTHING : loginState;
    }
}
