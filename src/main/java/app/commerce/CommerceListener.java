/*
 * Declares an interface with no methods to implement.
 */
package app.commerce;

public interface CommerceListener {
}
