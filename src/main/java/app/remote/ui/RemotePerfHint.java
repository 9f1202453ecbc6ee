/*
 * Immutable hint entry made of a numeric id, a text resource and a controller flag, with equality
 * and hashing over all three.
 */
package app.remote.ui;

public final class RemotePerfHint {
    public final long hintId;
    public final ResourceString text;
    public final boolean controller;

    public RemotePerfHint(long hintId, ResourceString text, boolean controller) {
        this.hintId = hintId;
        this.text = text;
        this.controller = controller;
    }

    public final long getHintId() {
        return this.hintId;
    }

    /**
     * Returns the ResourceString under its LabelProvider type, so callers see only that interface.
     */
    public final LabelProvider getText() {
        return this.text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RemotePerfHint) {
                RemotePerfHint hint = (RemotePerfHint) o;
                if (this.hintId == hint.hintId && this.text.equals(hint.text) && this.controller == hint.controller) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, hintId 5, text hash 10 and controller true give 5*31 = 155, then
        // (10+155)*31 = 5115, then 5115 + 1231 = 6346, where 1231 is Boolean.hashCode(true).
        int hintHash = Long.hashCode(this.hintId) * 31;
        int textHash = (this.text.hashCode() + hintHash) * 31;
        return Boolean.hashCode(this.controller) + textHash;
    }

    @Override
    public final String toString() {
        // The id is labelled id= in the output, not hintId=.
        return "RemotePerfHint(id=" + this.hintId + ", text=" + this.text + ", controller=" + this.controller + ")";
    }
}
