/*
 * Immutable value that pairs a ResourceString label, a code string and a modifier set, with
 * field-by-field equality.
 */
package app.remote.ui;

import java.util.Set;

public final class Combination {
    public final ResourceString label;
    public final String code;
    public final Set modifiers;

    public Combination(ResourceString label, String code, Set modifiers) {
        this.label = label;
        this.code = code;
        this.modifiers = modifiers;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Combination) {
                Combination combination = (Combination) o;
                // Fields are compared with equals, so a null label or code throws
                // NullPointerException here and in hashCode; the constructor accepts nulls.
                if (label.equals(combination.label) && code.equals(combination.code) && modifiers.equals(combination.modifiers)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is (label*31 + code)*31 + modifiers, built from the same three fields equals
        // compares, so equal objects hash alike.
        int labelHash = (label.hashCode() * 31 + this.code.hashCode()) * 31;
        return modifiers.hashCode() + labelHash;
    }

    @Override
    public final String toString() {
        return "Combination(label=" + label + ", code=" + code + ", modifiers=" + modifiers + ")";
    }
}
