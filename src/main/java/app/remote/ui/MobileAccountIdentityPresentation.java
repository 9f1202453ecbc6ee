package app.remote.ui;

/**
 * Only primary decides equality and hash. hashCode is primary's hash times 31, and toString always
 * shows secondary=null.
 */
public final class MobileAccountIdentityPresentation {
    public final LabelProvider primary;

    public MobileAccountIdentityPresentation(LabelProvider labelProvider) {
        this.primary = labelProvider;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof MobileAccountIdentityPresentation) && this.primary.equals(((MobileAccountIdentityPresentation) o).primary);
    }

    @Override
    public final int hashCode() {
        return (this.primary.hashCode() * 31) + 0;
    }

    @Override
    public final String toString() {
        return "MobileAccountIdentityPresentation(primary=" + this.primary + ", secondary=" + ((Object) null) + ")";
    }
}
