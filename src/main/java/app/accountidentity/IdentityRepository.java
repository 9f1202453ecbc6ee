package app.accountidentity;

import json.JsonElement;

import continuation.ContinuationImpl;

/**
 * Lookups of the device identity and stored records, each taking the caller's continuation.
 */
public interface IdentityRepository {
    Object currentDeviceIdentity(ContinuationImpl continuation);

    Object loadRecord(String str, ContinuationImpl continuation);

    Object loadRecordFor(JsonElement jsonElement, ContinuationImpl continuation);
}
