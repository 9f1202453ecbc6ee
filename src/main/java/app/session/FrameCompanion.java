/*
 * Empty class with no members; VideoFrameHolder keeps one shared instance of it as Companion.
 */
package app.session;

public final class FrameCompanion {
}
