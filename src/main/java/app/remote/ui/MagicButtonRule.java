/*
 * A value with four final fields: two millisecond durations, a focus requirement and a list of
 * action names. Equality, hashing and text are all built from those four fields.
 */
package app.remote.ui;

import java.util.List;

public final class MagicButtonRule {
    public final long warmupMs;
    public final long lifetimeMs;
    public final boolean requiresFocus;
    public final List<String> actions;

    public MagicButtonRule(long warmupMs, long lifetimeMs, boolean requiresFocus, List<String> list) {
        this.warmupMs = warmupMs;
        this.lifetimeMs = lifetimeMs;
        this.requiresFocus = requiresFocus;
        this.actions = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MagicButtonRule) {
            MagicButtonRule inst = (MagicButtonRule) obj;
            // Two rules are equal only when all four fields match. actions is compared with
            // List.equals, so order matters: ["enter", "tab"] differs from ["tab", "enter"].
            if (this.warmupMs == inst.warmupMs
                    && this.lifetimeMs == inst.lifetimeMs
                    && this.requiresFocus == inst.requiresFocus
                    && this.actions.equals(inst.actions)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each field's hash is added and the running total multiplied by 31 before the next field,
        // so rules with equal fields get equal hashes.
        int result = Long.hashCode(this.warmupMs) * 31;
        result = (result + Long.hashCode(this.lifetimeMs)) * 31;
        result = (result + Boolean.hashCode(this.requiresFocus)) * 31;
        return result + this.actions.hashCode();
    }

    @Override
    public final String toString() {
        return "MagicButtonRule(warmupMs=" + this.warmupMs + ", lifetimeMs=" + this.lifetimeMs + ", requiresFocus=" + this.requiresFocus + ", actions=" + this.actions + ")";
    }
}
