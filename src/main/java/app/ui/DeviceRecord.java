package app.ui;

/** The companion of IconPaths (IconPaths.Companion); the shared instance is IconPaths.lazyDefault. */
public final class DeviceRecord {
}
