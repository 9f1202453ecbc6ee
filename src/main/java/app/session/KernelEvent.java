/*
 * Marker interface declaring no methods; implementers share only the type.
 */
package app.session;

public interface KernelEvent {
}
