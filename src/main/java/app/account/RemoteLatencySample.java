package app.account;

import app.dispatch.DataClassStrings;
import app.hash.HashCombiner;
import app.remote.ui.Helpers;
import app.text.StringConcat;

// schemaVersion is fixed at 1 and renderQueueMs at 0.0.
public final class RemoteLatencySample {
    public final String sessionId;
    public final String path;
    public final double captureMs;
    public final double encodeMs;
    public final double outboundVideoQueueMs;
    public final double networkRttMs;
    public final double networkJitterMs;
    public final double packetLossRatio;
    public final double jitterBufferMs;
    public final double decodeMs;
    public final double inputRoundTripMs;
    public final double availableOutgoingBitrateKbps;
    public final double framesPerSecond;
    public final String sampledAt;

    /**
     * Every value is stored as given with no checks, so null strings, negative timings and NaN are
     * accepted; a null sampledAt makes hashCode throw, and a null string on the receiver makes
     * equals throw NullPointerException.
     */
    public RemoteLatencySample(String sessionId, String path, double captureMs, double encodeMs, double outboundVideoQueueMs, double networkRttMs, double networkJitterMs, double packetLossRatio, double jitterBufferMs, double decodeMs, double inputRoundTripMs, double availableOutgoingBitrateKbps, double framesPerSecond, String sampledAt) {
        this.sessionId = sessionId;
        this.path = path;
        this.captureMs = captureMs;
        this.encodeMs = encodeMs;
        this.outboundVideoQueueMs = outboundVideoQueueMs;
        this.networkRttMs = networkRttMs;
        this.networkJitterMs = networkJitterMs;
        this.packetLossRatio = packetLossRatio;
        this.jitterBufferMs = jitterBufferMs;
        this.decodeMs = decodeMs;
        this.inputRoundTripMs = inputRoundTripMs;
        this.availableOutgoingBitrateKbps = availableOutgoingBitrateKbps;
        this.framesPerSecond = framesPerSecond;
        this.sampledAt = sampledAt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteLatencySample)) {
            return false;
        }
        RemoteLatencySample that = (RemoteLatencySample) obj;
        // The two strings are compared first, then the eleven double fields plus the fixed 0.0,
        // and sampledAt last; the first mismatch returns false.
        if (!this.sessionId.equals(that.sessionId)) {
            return false;
        }
        if (!this.path.equals(that.path)) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0; the fixed 0.0 term
        // compares the constant with itself, is always true, and holds the render-queue slot in
        // the same position as in hashCode.
        if (!(Double.compare(this.captureMs, that.captureMs) == 0
                && Double.compare(this.encodeMs, that.encodeMs) == 0
                && Double.compare(this.outboundVideoQueueMs, that.outboundVideoQueueMs) == 0
                && Double.compare(this.networkRttMs, that.networkRttMs) == 0
                && Double.compare(this.networkJitterMs, that.networkJitterMs) == 0
                && Double.compare(this.packetLossRatio, that.packetLossRatio) == 0
                && Double.compare(this.jitterBufferMs, that.jitterBufferMs) == 0
                && Double.compare(this.decodeMs, that.decodeMs) == 0
                && Double.compare(0.0, 0.0) == 0
                && Double.compare(this.inputRoundTripMs, that.inputRoundTripMs) == 0
                && Double.compare(this.availableOutgoingBitrateKbps, that.availableOutgoingBitrateKbps) == 0
                && Double.compare(this.framesPerSecond, that.framesPerSecond) == 0)) {
            return false;
        }
        return this.sampledAt.equals(that.sampledAt);
    }

    @Override
    public int hashCode() {
        // Starts from the fixed schema version: Integer.hashCode(1) is 1, so result begins at 31
        // before sessionId is folded in.
        int result = Integer.hashCode(1) * 31;
        result = HashCombiner.combineHashString(result, 31, this.sessionId);
        result = HashCombiner.combineHashString(result, 31, this.path);
        result = DataClassStrings.combineHashDouble(result, 31, this.captureMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.encodeMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.outboundVideoQueueMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.networkRttMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.networkJitterMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.packetLossRatio);
        result = DataClassStrings.combineHashDouble(result, 31, this.jitterBufferMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.decodeMs);
        // The fixed render-queue 0.0 is folded between decodeMs and inputRoundTripMs, matching its
        // place in equals and toString; moving or dropping it changes every hash.
        result = DataClassStrings.combineHashDouble(result, 31, 0.0);
        result = DataClassStrings.combineHashDouble(result, 31, this.inputRoundTripMs);
        result = DataClassStrings.combineHashDouble(result, 31, this.availableOutgoingBitrateKbps);
        result = DataClassStrings.combineHashDouble(result, 31, this.framesPerSecond);
        // sampledAt is added rather than folded, so its hash is not multiplied by 31.
        return this.sampledAt.hashCode() + result;
    }

    @Override
    public String toString() {
        // The builder opens with the fixed schemaVersion=1 and both strings. After that, each
        // Helpers.appendStringDouble call is passed a label, a double and the next label, and the
        // following builder.append supplies the value for that next label, so labels and values
        // must stay in step.
        StringBuilder builder = StringConcat.startBuilder("RemoteLatencySample(schemaVersion=1, sessionId=", this.sessionId, ", path=", this.path, ", captureMs=");
        builder.append(this.captureMs);
        Helpers.appendStringDouble(builder, ", encodeMs=", this.encodeMs, ", outboundVideoQueueMs=");
        builder.append(this.outboundVideoQueueMs);
        Helpers.appendStringDouble(builder, ", networkRttMs=", this.networkRttMs, ", networkJitterMs=");
        builder.append(this.networkJitterMs);
        Helpers.appendStringDouble(builder, ", packetLossRatio=", this.packetLossRatio, ", jitterBufferMs=");
        builder.append(this.jitterBufferMs);
        // The fixed renderQueueMs=0.0 text sits inside this trailing label, so it is printed after
        // decodeMs and before inputRoundTripMs.
        Helpers.appendStringDouble(builder, ", decodeMs=", this.decodeMs, ", renderQueueMs=0.0, inputRoundTripMs=");
        builder.append(this.inputRoundTripMs);
        Helpers.appendStringDouble(builder, ", availableOutgoingBitrateKbps=", this.availableOutgoingBitrateKbps, ", framesPerSecond=");
        builder.append(this.framesPerSecond);
        builder.append(", sampledAt=");
        builder.append(this.sampledAt);
        builder.append(")");
        return builder.toString();
    }
}
