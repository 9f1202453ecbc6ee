/*
 * Value pairing the ids of removed login devices with the device listing that goes with them;
 * equality, hashing and the text form all use both fields.
 */
package account;

import java.util.List;

public final class LoginDeviceRemoveResult {
    public final LoginDevicesResponse loginDevices;
    public final List<String> removedDeviceIds;

    public LoginDeviceRemoveResult(List<String> arrayList, LoginDevicesResponse loginDevicesResponse) {
        this.removedDeviceIds = arrayList;
        this.loginDevices = loginDevicesResponse;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoginDeviceRemoveResult)) {
            return false;
        }
        LoginDeviceRemoveResult loginDeviceRemoveResult = (LoginDeviceRemoveResult) obj;
        // Two results are equal only when both the id lists, compared in order, and the listings
        // are equal.
        return this.removedDeviceIds.equals(loginDeviceRemoveResult.removedDeviceIds) && this.loginDevices.equals(loginDeviceRemoveResult.loginDevices);
    }

    public int hashCode() {
        // Combines the two hashes as 31 times the list hash plus the listing hash; for example
        // list hash 2 and listing hash 5 give 67.
        return this.loginDevices.hashCode() + (this.removedDeviceIds.hashCode() * 31);
    }

    public String toString() {
        return "LoginDeviceRemoveResult(removedDeviceIds=" + this.removedDeviceIds + ", loginDevices=" + this.loginDevices + ")";
    }
}
