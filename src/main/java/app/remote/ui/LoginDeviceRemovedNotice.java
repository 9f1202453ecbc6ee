/*
 * Immutable value holding the text of a notice: a title, a list of lines, an action label and a
 * footnote. Its equals, hashCode and toString are value-based over all four.
 */
package app.remote.ui;

import java.util.List;

public final class LoginDeviceRemovedNotice {
    public final ResourceString title;
    public final List lines;
    public final ResourceString action;
    public final ResourceString footnote;

    public LoginDeviceRemovedNotice(ResourceString title, List lines, ResourceString action, ResourceString footnote) {
        this.title = title;
        this.lines = lines;
        this.action = action;
        this.footnote = footnote;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LoginDeviceRemovedNotice) {
                LoginDeviceRemovedNotice other = (LoginDeviceRemovedNotice) o;
                // Each field is compared by calling equals on this object's value, so a null field
                // here throws NullPointerException. lines are compared element by element, in
                // order.
                if (this.title.equals(other.title) && this.lines.equals(other.lines) && this.action.equals(other.action) && this.footnote.equals(other.footnote)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the four hashes as ((title*31 + lines)*31 + action)*31 + footnote. With hashes
        // 1, 2, 3 and 4 that gives 31, then 1023, then 31806, and finally 31810.
        int titleHash = this.title.hashCode() * 31;
        int linesHash = (this.lines.hashCode() + titleHash) * 31;
        int actionHash = (this.action.hashCode() + linesHash) * 31;
        return this.footnote.hashCode() + actionHash;
    }

    @Override
    public final String toString() {
        return "LoginDeviceRemovedNoticeCopy(title=" + this.title + ", lines=" + this.lines + ", action=" + this.action + ", footnote=" + this.footnote + ")";
    }
}
