/*
 * A final class with no fields or methods, so it carries no state.
 */
package app.commerce;

public final class CommerceDefaults {
}
