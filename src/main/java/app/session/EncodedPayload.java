/*
 * Wraps a byte array as a Payload; the constructor keeps the array reference as given.
 */
package app.session;

import androidx.annotation.NonNull;

public final class EncodedPayload implements Payload {
    @NonNull
    public final byte[] bytes;

    public EncodedPayload(@NonNull byte[] bytes) {
        this.bytes = bytes;
    }
}
