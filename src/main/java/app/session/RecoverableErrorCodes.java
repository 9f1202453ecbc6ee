/*
 * Static set of four kernel error-code strings, built once at class load.
 */
package app.session;

import java.util.Set;

public abstract class RecoverableErrorCodes {
    public static final Set<String> recoverableErrorCodes = kotlin.collections.ArraysKt.toSet(new String[]{"kernel-channel-lost", "kernel-signal-failed", "kernel-token-expired", "kernel-receive-failed"});
}
