/*
 * Immutable value pairing an artwork int with a title and an instruction ResourceString, with
 * equality, hashing and text output based on all three fields.
 */
package app.remote.ui;

public final class GestureHelpRow {
    public final int artwork;
    public final ResourceString title;
    public final ResourceString instruction;

    public GestureHelpRow(int artwork, ResourceString title, ResourceString instruction) {
        this.artwork = artwork;
        this.title = title;
        this.instruction = instruction;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GestureHelpRow)) {
            return false;
        }
        GestureHelpRow that = (GestureHelpRow) other;
        // Equality compares every field. A null title or instruction on the receiver throws
        // NullPointerException here rather than returning false.
        if (this.artwork != that.artwork || !this.title.equals(that.title) || !this.instruction.equals(that.instruction)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Folds the fields with multiplier 31 in the order artwork, title, instruction. These are
        // the same three fields equals compares, so equal rows always hash alike.
        return this.instruction.hashCode() + ((this.title.hashCode() + (Integer.hashCode(this.artwork) * 31)) * 31);
    }

    @Override // java.lang.Object
    public String toString() {
        return "RemoteGestureHelpRow(artwork=" + this.artwork + ", title=" + this.title + ", instruction=" + this.instruction + ")";
    }
}
