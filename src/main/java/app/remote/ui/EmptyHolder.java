/*
 * A final class with no fields or methods; it declares nothing beyond the type itself.
 */
package app.remote.ui;

public final class EmptyHolder {
}
