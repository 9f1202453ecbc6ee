/*
 * Holds a set of five CheckStatus values, IDLE, CHECKING, AVAILABLE, UNSUPPORTED and CHECK_FAILED,
 * built once at class load.
 */
package app.ui;

import app.power.CheckStatus;

import java.util.Set;

public abstract class PublicSignalCodecs {
    public static final Set allowedStates = kotlin.collections.ArraysKt.toSet(new CheckStatus[]{
            CheckStatus.IDLE,
            CheckStatus.CHECKING,
            CheckStatus.AVAILABLE,
            CheckStatus.UNSUPPORTED,
            CheckStatus.CHECK_FAILED
    });
}
