/*
 * An empty class; InstallationIdManager exposes one shared instance of it as Companion.
 */
package app.commerce;

public final class InstallationIdCompanion {
}
