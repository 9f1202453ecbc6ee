package app.commerce;

import S4.l_2;

import java.util.Set;

public abstract class CommerceEvents {
    /**
     * Exactly two event names; membership checks need these exact, case-sensitive strings.
     */
    public static final Set EVENT_NAMES = l_2.W0(new String[]{"commerce-session-ended", "commerce-account-deleted"});
}
