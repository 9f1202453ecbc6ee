/*
 * Immutable width and height pair. Equality compares both ints, and toString prints them under the
 * label RemoteApplicationView.
 */
package app.session;

public final class RemoteViewSize {
    public final int height;
    public final int width;

    public RemoteViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteViewSize)) {
            return false;
        }
        RemoteViewSize remoteApplicationView = (RemoteViewSize) obj;
        return this.width == remoteApplicationView.width && this.height == remoteApplicationView.height;
    }

    public int hashCode() {
        // For example, width 2 and height 3 give 3 + 2 * 31 = 65; swapping them gives 2 + 3 * 31 =
        // 95, so order matters.
        return Integer.hashCode(this.height) + (Integer.hashCode(this.width) * 31);
    }

    public String toString() {
        return "RemoteApplicationView(width=" + this.width + ", height=" + this.height + ")";
    }
}
