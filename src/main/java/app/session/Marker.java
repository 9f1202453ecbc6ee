/*
 * Declares no methods; it only tags the types that implement it.
 */
package app.session;

public interface Marker {
}
