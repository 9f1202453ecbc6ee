/*
 * Class with no fields or methods beyond the implicit constructor.
 */
package app.session;

public final class EmptyKernelHolder {
}
