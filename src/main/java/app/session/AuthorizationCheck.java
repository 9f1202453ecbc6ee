/*
 * Decides whether an ICE transport may be used for a remote session by checking that the bound
 * descriptor is still the session's current one. The kind picks the rule: kind 0 also requires the
 * visual-view grant, and every other kind needs only the current-descriptor check.
 */
package app.session;

import androidx.annotation.NonNull;

import org.webrtc.PeerConnectionFactory;

public final class AuthorizationCheck implements PeerConnectionFactory.IceTransportAuthority {
    /**
     * Selects the rule in isAuthorized; values other than 0 and 1 behave like 1.
     */
    public final int kind;
    public final RemoteSessionController session;
    public final Permit descriptor;

    public AuthorizationCheck(@NonNull RemoteSessionController session,
                              @NonNull Permit descriptor,
                              int kind) {
        this.kind = kind;
        this.session = session;
        this.descriptor = descriptor;
    }

    @Override
    public boolean isAuthorized() {
        switch (kind) {
            case 0:
                // Visual transports also need the visual-view grant.
                return session.isCurrent(descriptor) && descriptor.grants.contains("visual.view");
            case 1:
                return session.isCurrent(descriptor);
            default:
                return session.isCurrent(descriptor);
        }
    }
}
