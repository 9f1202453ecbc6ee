package app.account;

public final class PlanArgumentException extends IllegalArgumentException {
    /**
     * The message goes straight to IllegalArgumentException, and this class adds no state.
     */
    public PlanArgumentException(String str) { super(str); }
}
