/*
 * Two string sets built once at class load with Kotlin's toSet, which keeps insertion order and
 * drops duplicates. media-mid-exhausted and frame-binding-unsupported appear in both sets.
 */
package remote.session;

import java.util.Set;

public abstract class SwitchErrorCodes {
    public static final Set invalidSwitchReasons = kotlin.collections.ArraysKt.toSet(new String[]{"invalid-source-switch-request", "frame-binding-unsupported", "media-source-not-active", "source-switch-keyboard-release-failed", "media-session-changed", "media-binding-changed", "source-switch-failed", "media-mid-exhausted"});
    public static final Set sessionErrorReasons = kotlin.collections.ArraysKt.toSet(new String[]{"session-expired", "grant-mismatch", "visual-view-required", "source-unavailable", "switch-failed", "media-mid-exhausted", "frame-binding-unsupported"});
}
