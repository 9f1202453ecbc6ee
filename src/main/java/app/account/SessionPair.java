package app.account;

import app.plan.AccountPlan;

/**
 * Holds one AccountPlan and one SignalKeyExchange, stored exactly as passed, null included.
 */
public final class SessionPair {
    public final AccountPlan catalog;
    public final SignalKeyExchange settings;

    public static final DisposableHandle Companion = new DisposableHandle();

    public SessionPair(AccountPlan catalog, SignalKeyExchange settings) {
        this.catalog = catalog;
        this.settings = settings;
    }
}
