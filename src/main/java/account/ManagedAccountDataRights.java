package account;

import app.remote.ui.Helpers;
import h0.N_2;

public final class ManagedAccountDataRights {
    public final boolean deletionSupported;
    public final String deletionState;

    public ManagedAccountDataRights(boolean z5, String str) {
        this.deletionSupported = z5;
        this.deletionState = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ManagedAccountDataRights)) {
            return false;
        }
        ManagedAccountDataRights managedAccountDataRights = (ManagedAccountDataRights) obj;
        // deletionState is dereferenced here, so a null state makes equals throw
        // NullPointerException.
        return this.deletionSupported == managedAccountDataRights.deletionSupported && this.deletionState.equals(managedAccountDataRights.deletionState);
    }

    // The security delay (24 hours), metadata retention (180 days) and session recording (off) are fixed.
    @Override
    public final int hashCode() {
        // The fixed 24, 180 and false are folded in to match toString. equals compares only the
        // two fields, which stays consistent because the constants never vary.
        return Boolean.hashCode(false) + Helpers.combineHashInt(180, Helpers.combineHashInt(24, N_2.b(Boolean.hashCode(this.deletionSupported) * 31, 31, this.deletionState), 31), 31);
    }

    @Override
    public final String toString() {
        return "ManagedAccountDataRights(deletionSupported=" + this.deletionSupported + ", deletionState=" + this.deletionState
                + ", minimumSecurityDelayHours=24, securityEventMetadataDays=180, remoteSessionRecording=false)";
    }
}
