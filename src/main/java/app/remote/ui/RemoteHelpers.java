/*
 * Empty class declaring no fields or methods.
 */
package app.remote.ui;

public final class RemoteHelpers {
}
