package app.remote.ui;

import android.content.Context;

import androidx.compose.runtime.Composer;

import java.util.List;

/**
 * Both label lookups go through Dialogs with this object, so labelAt ignores index.
 */
public final class JoinedParts implements LabelProvider {
    public final List<? extends LabelProvider> parts;
    public final int separator;

    /**
     * parts is kept by reference. Changing the list later changes equals and hashCode, so it must
     * not change while the object is a set member or map key.
     */
    public JoinedParts(int separator, List<? extends LabelProvider> parts) {
        this.parts = parts;
        this.separator = separator;
    }

    /** The compiled form of the composable labelAt(i): the composer and its changed flags follow the index. */
    @Override public final String labelAt(int index, Composer composer, int changed) {
        return DialogsKt.resolveStringComposable(this, composer, 0);
    }

    @Override public final String labelFor(Context context) {
        return DialogsKt.resolveString(this, context);
    }

    @Override public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof JoinedParts)
                && this.parts.equals(((JoinedParts) other).parts)
                && this.separator == ((JoinedParts) other).separator;
    }

    @Override public final int hashCode() {
        int result = this.parts.hashCode();
        return (result * 31) + Integer.hashCode(this.separator);
    }

    /**
     * Prints "Joined", not the class name.
     */
    @Override public final String toString() {
        return "Joined(parts=" + this.parts + ", separator=" + this.separator + ")";
    }
}
