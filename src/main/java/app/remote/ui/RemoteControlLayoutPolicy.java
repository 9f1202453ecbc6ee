package app.remote.ui;

// data class
public final class RemoteControlLayoutPolicy {
    public final LayoutMode mode;
    public final int minimumControlHeightDp;
    public final boolean compactComposer;
    public final int horizontalGestureGutterDp;

    public RemoteControlLayoutPolicy(LayoutMode mode, int minimumControlHeightDp, boolean compactComposer, int horizontalGestureGutterDp) {
        this.mode = mode;
        this.minimumControlHeightDp = minimumControlHeightDp;
        this.compactComposer = compactComposer;
        this.horizontalGestureGutterDp = horizontalGestureGutterDp;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RemoteControlLayoutPolicy) {
                RemoteControlLayoutPolicy other = (RemoteControlLayoutPolicy) o;
                return this.mode == other.mode && this.minimumControlHeightDp == other.minimumControlHeightDp && this.compactComposer == other.compactComposer && this.horizontalGestureGutterDp == other.horizontalGestureGutterDp;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.mode.hashCode() * 31;
        // Hash folds in the constants true and 8 for the source strip values, which are not
        // stored. They never vary, so this stays consistent with equals.
        int result = (hash + Integer.hashCode(this.minimumControlHeightDp)) * 31;
        result = (result + Boolean.hashCode(this.compactComposer)) * 31;
        result = (result + Boolean.hashCode(true)) * 31;
        result = (result + Integer.hashCode(8)) * 31;
        return Integer.hashCode(this.horizontalGestureGutterDp) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RemoteControlLayoutPolicy(mode=");
        sb.append(this.mode);
        sb.append(", minimumControlHeightDp=");
        sb.append(this.minimumControlHeightDp);
        sb.append(", compactComposer=");
        sb.append(this.compactComposer);
        // Strip position and inset are printed as fixed values, not fields.
        sb.append(", sourceStripAtBottom=true, sourceStripBottomInsetDp=8, horizontalGestureGutterDp=");
        sb.append(this.horizontalGestureGutterDp);
        sb.append(")");
        return sb.toString();
    }
}
