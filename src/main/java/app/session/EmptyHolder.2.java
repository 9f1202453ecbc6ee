package app.session;

/**
 * Has no members, so it carries no state or behavior of its own.
 */
public final class EmptyHolder {
}
