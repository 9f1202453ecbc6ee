package app.account;

import app.dispatch.DataClassStrings;
import app.hash.HashCombiner;
import app.remote.ui.Helpers;

import java.util.ArrayList;

public final class AccountDeviceDirectory {
    public final int schemaVersion;
    public final String accountId;
    public final long revision;
    public final String generatedAt;
    /**
     * Device list equality depends on order, so the same devices in another order make two
     * directories unequal and usually change the hash.
     */
    public final ArrayList devices;

    public AccountDeviceDirectory(int schemaVersion, String accountId, long revision, String generatedAt, ArrayList devices) {
        this.schemaVersion = schemaVersion;
        this.accountId = accountId;
        this.revision = revision;
        this.generatedAt = generatedAt;
        this.devices = devices;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccountDeviceDirectory)) {
            return false;
        }
        AccountDeviceDirectory other = (AccountDeviceDirectory) obj;
        // Scalar and string fields are checked before the element-by-element device comparison. A
        // null accountId, generatedAt or devices on this object throws.
        if (this.schemaVersion != other.schemaVersion) {
            return false;
        }
        if (!this.accountId.equals(other.accountId)) {
            return false;
        }
        if (this.revision != other.revision) {
            return false;
        }
        if (!this.generatedAt.equals(other.generatedAt)) {
            return false;
        }
        return this.devices.equals(other.devices);
    }

    @Override
    public int hashCode() {
        // Folds schemaVersion, accountId, revision and generatedAt with 31, then adds the device
        // list hash unmultiplied. It covers exactly the fields equals compares.
        return this.devices.hashCode() + HashCombiner.combineHashString(Helpers.combineHashLong(this.revision, HashCombiner.combineHashString(Integer.hashCode(this.schemaVersion) * 31, 31, this.accountId), 31), 31, this.generatedAt);
    }

    @Override
    public String toString() {
        StringBuilder builder = DataClassStrings.startString(this.schemaVersion, "AccountDeviceDirectory(schemaVersion=", ", accountId=", this.accountId, ", revision=");
        builder.append(this.revision);
        builder.append(", generatedAt=");
        builder.append(this.generatedAt);
        builder.append(", devices=");
        builder.append(this.devices);
        builder.append(")");
        return builder.toString();
    }
}
