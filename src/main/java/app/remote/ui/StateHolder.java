/*
 * Wraps one Compose MutableState in a final field so it can be passed around as a single object.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;

public final class StateHolder {

    public final MutableState state;

    public StateHolder(MutableState state) {
        this.state = state;
    }
}
