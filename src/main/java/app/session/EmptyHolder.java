package app.session;

/**
 * Has no fields or methods; its only use is as a type.
 * Has no members, so it carries no state or behavior of its own.
 */
public final class EmptyHolder {
}
