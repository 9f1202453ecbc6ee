/*
 * Encodes and decodes a sequence made of a byte string followed by an optional integer variant.
 * getInstance builds the object from a sequence and toPrimitive rebuilds one. When the variant is
 * absent it is taken as 12, and a variant of 12 is never written out.
 */
package asn1.ext;

import asn1.base.AppLogger;
import asn1.base.AsnObject;
import asn1.base.BizMessage;
import asn1.base.Credential;
import asn1.base.DisplayModeInfo;
import asn1.base.FetchReminderInboxContinuation;
import asn1.base.RegisterPushTokenContinuation;
import asn1.base.TerminalStepper;

import crypto.KeyEncoder;

public final class ProtectedKeySeq extends AsnObject {

    public byte[] data;
    public int variant;

    public ProtectedKeySeq(int version, byte[] data) {
        this.data = KeyEncoder.copy(data);
        this.variant = version;
    }

    public static ProtectedKeySeq getInstance(Object obj) {
        if (obj instanceof ProtectedKeySeq) {
            return (ProtectedKeySeq) obj;
        } else if (obj != null) {
            // Null input yields null; for any other non-ProtectedKeySeq input, element 0 gives the
            // data and the element count decides the variant.
            TerminalStepper seq = TerminalStepper.from(obj);
            ProtectedKeySeq result = new ProtectedKeySeq();
            result.data = BizMessage.from(seq.get(0)).data;
            // A sequence with exactly two elements takes its variant from the second, for example
            // 7; a one-element sequence gets the default 12.
            result.variant = seq.size() == 2 ? Credential.from(seq.get(1)).value() : 12;
            return result;
        }
        return null;
    }

    @Override
    public final AppLogger toPrimitive() {
        DisplayModeInfo v = new DisplayModeInfo(2);
        v.add(new FetchReminderInboxContinuation(this.data, 0));
        // Variant 12 produces a single-element sequence, matching the default getInstance assumes,
        // so encoding then decoding returns the same variant.
        if (this.variant != 12) {
            v.add(new Credential(this.variant));
        }
        RegisterPushTokenContinuation seq = new RegisterPushTokenContinuation(v);
        seq.state = -1;
        return seq;
    }

    public ProtectedKeySeq() {}

}
