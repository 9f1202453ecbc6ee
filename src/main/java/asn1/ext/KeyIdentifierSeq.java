/*
 * Converts between this object and a sequence holding a byte string and an optional integer
 * variant. getInstance decodes such a sequence and toPrimitive encodes one. The variant value 12
 * is the default: it is left out when encoding and assumed when the second element is absent.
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

public final class KeyIdentifierSeq extends AsnObject {

    public byte[] data;
    public int variant;

    public KeyIdentifierSeq(int version, byte[] data) {
        this.data = KeyEncoder.copy(data);
        this.variant = version;
    }

    public static KeyIdentifierSeq getInstance(Object obj) {
        if (obj instanceof KeyIdentifierSeq) {
        	return (KeyIdentifierSeq) obj;
        } else if (obj != null) {
            // An object that is already a KeyIdentifierSeq is returned as is; any other non-null
            // input is read as a sequence whose first element always supplies the bytes.
            TerminalStepper seq = TerminalStepper.from(obj);
            KeyIdentifierSeq result = new KeyIdentifierSeq();
            result.data = BizMessage.from(seq.get(0)).data;
            // Only a second element overrides the default, so a one-element sequence decodes to
            // variant 12 and a two-element sequence holding 5 decodes to 5.
            result.variant = seq.size() == 2 ? Credential.from(seq.get(1)).value() : 12;
            return result;
        }
        return null;
    }

    @Override
    public final AppLogger toPrimitive() {
        DisplayModeInfo v = new DisplayModeInfo(2);
        v.add(new FetchReminderInboxContinuation(this.data, 0));
        // Skipping the default keeps round trips consistent: variant 12 encodes as one element,
        // which getInstance reads back as 12.
        if (this.variant != 12) {
            v.add(new Credential(this.variant));
        }
        RegisterPushTokenContinuation seq = new RegisterPushTokenContinuation(v);
        seq.state = -1;
        return seq;
    }

    public KeyIdentifierSeq() {}
}
