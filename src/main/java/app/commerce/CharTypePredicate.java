package app.commerce;

import java.util.function.IntPredicate;

public final class CharTypePredicate implements IntPredicate {
    // Matches control, format, line/paragraph separator, private-use and surrogate characters.
    @Override
    public final boolean test(int codePoint) {
        // getType returns 0 to 30, so the byte cast never changes the value.
        int type = (byte) Character.getType(codePoint);
        return type == 15 || type == 16 || type == 13 || type == 14 || type == 19 || type == 18;
    }
}
