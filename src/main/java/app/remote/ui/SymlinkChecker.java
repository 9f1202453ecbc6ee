/*
 * Reports whether a file is a symbolic link, answering true whenever the check itself fails.
 */
package app.remote.ui;

import java.io.File;
import java.nio.file.Files;
import kotlin.Result;
import kotlin.ResultKt;

public final class SymlinkChecker {
    /**
     * A null checker throws NullPointerException before the check; a null file, a path conversion
     * error or a SecurityException is caught and yields true, while a missing file yields false
     * from Files.isSymbolicLink.
     */
    public static final boolean isSymbolicLink(SymlinkChecker symlinkChecker, File file) {
        symlinkChecker.getClass();
        Object result;
        try {
            result = Boolean.valueOf(Files.isSymbolicLink(file.toPath()));
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // A failed check is treated as a symbolic link.
        Boolean bool = Boolean.TRUE;
        if (!(result instanceof Result.Failure)) {
            bool = (Boolean) result;
        }
        return bool.booleanValue();
    }
}
