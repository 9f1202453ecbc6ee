/*
 * Empty final class with no members, so it can only be used as a type.
 */
package app.session;

public final class Placeholder {
}
