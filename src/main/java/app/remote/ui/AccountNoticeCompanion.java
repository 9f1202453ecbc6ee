package app.remote.ui;

public final class AccountNoticeCompanion {
    public static AccountNotice create(AccountNoticeCompanion companion, int textId, SignInStatus signInStatus, int flags) {
        // If flag 2 is clear, failed is true. If flag 4 is set, the status is dropped.
        boolean failed = (flags & 2) == 0;
        SignInStatus status = (flags & 4) != 0 ? null : signInStatus;
        companion.getClass();
        // Mask 8 sets neither 2 nor 4, so the constructor keeps failed and status as computed
        // here.
        return new AccountNotice(new ResourceString(textId), failed, status, 8);
    }
}
