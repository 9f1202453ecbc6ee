/*
 * A Binding that carries one DraftKind error. Equality compares that error by reference with ==,
 * and hashCode delegates to it, so a null error makes hashCode throw.
 */
package app.commerce;

public final class RefusedResult implements Binding {
    public final DraftKind error;

    public RefusedResult(DraftKind draftKind) {
        this.error = draftKind;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RefusedResult)) {
            return false;
        }
        return this.error == ((RefusedResult) obj).error;
    }

    @Override
    public final int hashCode() {
        return this.error.hashCode();
    }

    @Override
    public final String toString() {
        return "Refused(error=" + this.error + ")";
    }
}
