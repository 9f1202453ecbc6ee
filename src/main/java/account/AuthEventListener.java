/*
 * Marker interface with no members; AuthPlaceholder is one implementation.
 */
package account;

public interface AuthEventListener {
}
