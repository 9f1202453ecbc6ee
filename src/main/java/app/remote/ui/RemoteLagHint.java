package app.remote.ui;

// data class
public final class RemoteLagHint {
    public final long id;
    public final ResourceString text;

    /**
     * id keeps hints with identical text distinct, so repeated hints are not equal.
     */
    public RemoteLagHint(long id, ResourceString text) {
        this.id = id;
        this.text = text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RemoteLagHint) {
                RemoteLagHint other = (RemoteLagHint) o;
                // Two hints are equal only if both id and text match.
                return this.id == other.id && this.text.equals(other.text);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Long.hashCode(this.id) * 31;
        return this.text.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "RemoteLagHint(id=" + this.id + ", text=" + this.text + ")";
    }
}
