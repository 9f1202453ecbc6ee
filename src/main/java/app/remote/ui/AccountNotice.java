package app.remote.ui;

// data class
public final class AccountNotice {
    public static final AccountNoticeCompanion Companion = new AccountNoticeCompanion();
    public final ResourceString text;
    public final boolean failed;
    public final SignInStatus signInStatus;

    /**
     * Mask bits override the passed values: 2 forces failed to false and 4 forces signInStatus to
     * null. Other bits are ignored.
     */
    public AccountNotice(ResourceString text, boolean failed, SignInStatus signInStatus, int mask) {
        this.text = text;
        this.failed = (mask & 2) != 0 ? false : failed;
        this.signInStatus = (mask & 4) != 0 ? null : signInStatus;
    }

    /** A failed notice with the text [textId] and [signInStatus]. */
    public static AccountNotice of(int textId, SignInStatus signInStatus) {
        return AccountNoticeCompanion.create(Companion, textId, signInStatus, 0);
    }

    public final LabelProvider getText() {
        return this.text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof AccountNotice) {
            AccountNotice other = (AccountNotice) o;
            // authorizationPending is not stored, so equality covers only these three fields.
            return this.text.equals(other.text) && this.failed == other.failed && this.signInStatus == other.signInStatus;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = Helpers.combineHashBoolean(this.text.hashCode() * 31, 31, this.failed);
        SignInStatus status = this.signInStatus;
        int result = (hash + (status == null ? 0 : status.hashCode())) * 31;
        // The constant false term stands for authorizationPending. Because it never varies,
        // hashCode stays consistent with equals.
        return Boolean.hashCode(false) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AccountNotice(text=");
        sb.append(this.text);
        sb.append(", failed=");
        sb.append(this.failed);
        sb.append(", signInStatus=");
        sb.append(this.signInStatus);
        // authorizationPending is always printed as false.
        sb.append(", authorizationPending=false)");
        return sb.toString();
    }
}
