/*
 * Empty class with no members; OneShotDelays holds one shared instance of it in a static Companion
 * field.
 */
package app.remote.ui;

public final class RemoteCompanion {
}
