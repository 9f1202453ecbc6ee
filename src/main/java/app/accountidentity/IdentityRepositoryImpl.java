/*
 * Answers identity queries by combining a device key source with an IdentityManager. The current
 * identity is returned at once, with no suspension. Record lookups run a SuspendTask on the shared
 * AppDispatchers through CoroutineRunner.execute. The JSON-based lookup first turns its element
 * into a string and then takes the same path as the string lookup.
 */
package app.accountidentity;

import json.JsonElement;

import continuation.ContinuationImpl;

import app.remote.ui.SuspendTask;

import app.account.CryptoCodec;

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic;

import scope.AppDispatchers;
import scope.CoroutineRunner;

public final class IdentityRepositoryImpl implements IdentityRepository {
    public final DeviceKeySource deviceKeys;
    public final IdentityManager identities;

    public IdentityRepositoryImpl(DeviceKeySource deviceKeys, IdentityManager identities) {
        this.deviceKeys = deviceKeys;
        this.identities = identities;
    }

    @Override // app.accountidentity.IdentityRepository
    public final Object currentDeviceIdentity(ContinuationImpl continuation) {
        // Returns the result of copy$default on the key source's identity without suspending. The
        // continuation argument is not used.
        return DeviceIdentityPublic.copy$default(this.deviceKeys.identity, null, null, 2047);
    }

    @Override // app.accountidentity.IdentityRepository
    public final Object loadRecord(String str, ContinuationImpl continuation) {
        // The task gets both collaborators and the key string, and CoroutineRunner.execute runs it
        // on AppDispatchers. Whatever the task produces or throws reaches the caller through this
        // continuation.
        return CoroutineRunner.execute(AppDispatchers.INSTANCE, new SuspendTask(this.identities, this.deviceKeys, str, null, 11), continuation);
    }

    @Override // app.accountidentity.IdentityRepository
    public final Object loadRecordFor(JsonElement jsonElement, ContinuationImpl continuation) {
        CryptoCodec cryptoCodec = CryptoCodec.INSTANCE;
        // Serializes the element with CryptoCodec and delegates to loadRecord, so both lookups
        // share one code path.
        return loadRecord(CryptoCodec.serializeElement(jsonElement), continuation);
    }
}
