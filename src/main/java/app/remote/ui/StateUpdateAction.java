package app.remote.ui;

import androidx.compose.runtime.MutableState;

import app.privacy.PolicySection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.compose.foundation.shape.RoundedCornerShape;
import kotlin.text.Regex;

/**
 * Each kind either writes state or calls through it. Callers select behaviour by number, so
 * renumbering cases changes what existing callers do.
 */
public final class StateUpdateAction implements Function0 {
    public final MutableState state;
    public final int kind;

    public StateUpdateAction(int kind, MutableState state) {
        this.kind = kind;
        this.state = state;
    }

    @Override public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        MutableState state = this.state;
        switch (kind) {
            // Kinds 0, 22, 23 and 28 and the default branch store a WebBridge. Kinds 24 to 26
            // store a PolicySection, and the others store a Boolean or null.
            case 0: {
                WebBridge webBridge = WebBridge.ACCOUNT_DELETION;
                RoundedCornerShape config = AccountScreenKt.cardShape;
                state.setValue(webBridge);
                return unit;
            }
            case 1: {
                RoundedCornerShape config = AccountScreenKt.cardShape;
                state.setValue(Boolean.TRUE);
                return unit;
            }
            case 2: {
                state.setValue(null);
                return unit;
            }
            // Kinds 3 and 4 need a Function1 in state and pass 120 or -120, boxed as Integer. They
            // return TRUE instead of Unit, as kinds 6 and 7 do.
            case 3: {
                ((Function1) state.getValue()).invoke(120);
                return (Boolean.TRUE);
            }
            case 4: {
                ((Function1) state.getValue()).invoke(-120);
                return (Boolean.TRUE);
            }
            case 5: {
                // Unboxing throws if state holds null or a non-Boolean. The same applies to kind
                // 9.
                state.setValue(!((Boolean) state.getValue()).booleanValue());
                return unit;
            }
            case 6: {
                ((Function0) state.getValue()).invoke();
                return (Boolean.TRUE);
            }
            case 7: {
                RoundedCornerShape tint = AppBarComponents.smallShape;
                ((Function0) state.getValue()).invoke();
                return (Boolean.TRUE);
            }
            case 8: {
                // Hiding the page goes through setPageVisible rather than writing state directly.
                AnimatedPageContent.setPageVisible(state, false);
                return unit;
            }
            case 9: {
                state.setValue(!((Boolean) state.getValue()).booleanValue());
                return unit;
            }
            case 10: {
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 11: {
                state.setValue(Boolean.TRUE);
                return unit;
            }
            case 12: {
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 13: {
                Regex devicePattern = TvDisplayPanel.devicePattern;
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 14: {
                state.setValue(Boolean.TRUE);
                return unit;
            }
            case 15: {
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 16: {
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 17: {
                state.setValue(null);
                return unit;
            }
            case 18: {
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 19: {
                state.setValue(null);
                return unit;
            }
            case 20: {
                state.setValue(Boolean.TRUE);
                return unit;
            }
            case 21: {
                state.setValue(Boolean.TRUE);
                return unit;
            }
            case 22: {
                state.setValue(WebBridge.PRIVACY);
                return unit;
            }
            case 23: {
                state.setValue(WebBridge.TERMS);
                return unit;
            }
            case 24: {
                state.setValue(PolicySection.SDKS);
                return unit;
            }
            case 25: {
                state.setValue(PolicySection.PERMISSIONS);
                return unit;
            }
            case 26: {
                state.setValue(PolicySection.WITHDRAW);
                return unit;
            }
            case 27: {
                state.setValue(Boolean.FALSE);
                return unit;
            }
            case 28: {
                state.setValue(WebBridge.TERMS);
                return unit;
            }
            // Negative kinds and kinds above 28 land here and store PRIVACY, the same as kind 22.
            default: {
                state.setValue(WebBridge.PRIVACY);
                return unit;
            }
        }
    }
}
