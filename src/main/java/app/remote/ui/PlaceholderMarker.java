/*
 * Declares an empty final class with no fields or methods.
 */
package app.remote.ui;

public final class PlaceholderMarker {
}
