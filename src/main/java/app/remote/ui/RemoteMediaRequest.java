/*
 * Value holder pairing a media profile with two lists, giving field-by-field equality, a matching
 * hash and a readable string.
 */
package app.remote.ui;

import app.session.MediaProfileV2;

import java.util.ArrayList;

public final class RemoteMediaRequest {

    public final MediaProfileV2 profile;
    public final ArrayList options;
    public final ArrayList controllerLimits;

    public RemoteMediaRequest(MediaProfileV2 mediaProfile, ArrayList hashes, ArrayList hashSet) {
        this.profile = mediaProfile;
        this.options = hashes;
        this.controllerLimits = hashSet;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteMediaRequest)) {
            return false;
        }
        RemoteMediaRequest remoteMediaRequest = (RemoteMediaRequest) obj;
        // All three fields must be non-null, since equals and hashCode call methods on them; the
        // && stops at the first mismatch, and list equality depends on element order.
        return this.profile.equals(remoteMediaRequest.profile) && this.options.equals(remoteMediaRequest.options) && this.controllerLimits.equals(remoteMediaRequest.controllerLimits);
    }

    @Override
    public final int hashCode() {
        // Folds the hashes as (profile * 31 + options) * 31 + limits, so hashes 1, 2 and 3 give
        // 1026; int overflow simply wraps.
        return this.controllerLimits.hashCode() + ((this.options.hashCode() + (this.profile.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "RemoteMediaRequest(profile=" + this.profile + ", options=" + this.options + ", controllerLimits=" + this.controllerLimits + ")";
    }
}
