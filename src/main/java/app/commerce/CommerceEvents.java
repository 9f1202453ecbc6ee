/*
 * Exposes a shared set of two commerce event names, built once from an array.
 */
package app.commerce;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class CommerceEvents {
    public static final Set EVENT_NAMES = ArraysKt.toSet(new String[]{"commerce-session-ended", "commerce-account-deleted"});
}
