/*
 * Packs five unrelated callbacks into one Function2, picked by kind. Kind 0 posts a
 * DualStateRunnable to a FrameRenderView. Kinds 1 to 3 and the default branch render a toggle row,
 * a membership phase, a confirm dialog or an update prompt. The owner, first, second and third
 * fields hold each kind's arguments as plain Objects and are cast back in invoke, so the
 * constructor's kind and argument types must agree.
 */
package app.remote.ui;

import android.view.View;
import androidx.compose.runtime.Composer;
import app.commerce.CommercePhase;
import app.compat.SharedHelpersKt;
import app.update.VersionGateState;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MultiActionLambda implements Function2 {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The parameter order puts second and third before owner and first, so callers must follow
     * this signature rather than the field order.
     */
    public MultiActionLambda(int index, int kind, Function second, Function0 third, Object owner, Object first) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes kind to 0, so invoke takes the view-posting branch.
     */
    public MultiActionLambda(FrameRenderView owner, Function2 first,
            q0.Y_2 firstState, q0.Y_2 secondState) {
        this.kind = 0;
        this.owner = owner;
        this.first = first;
        this.second = firstState;
        this.third = secondState;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0: {
                View view = (FrameRenderView) this.owner;
                Function2 callback = (Function2) this.first;
                q0.Y_2 firstState = (q0.Y_2) this.second;
                q0.Y_2 secondState = (q0.Y_2) this.third;
                // In this kind p1 and p2 are Numbers, not a Composer, and both ints are handed to
                // the runnable.
                int i = ((Number) p1).intValue();
                int j = ((Number) p2).intValue();
                // The work is posted to the view rather than run now, so callback and the two
                // states are used later from the view's message queue on the UI thread.
                view.post(new DualStateRunnable(i, j, callback, firstState, secondState));
                break;
            }

            case 1: {
                ReminderNotificationPresentation presentation = (ReminderNotificationPresentation) this.owner;
                Function1 onToggle = (Function1) this.first;
                Function0 onConfirm = (Function0) this.second;
                Function0 onCancel = (Function0) this.third;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                // Each Compose branch passes its own fixed literal through q0.d_2.e0 as the
                // changed argument: 385 here, then 3073, 49 and 1 below.
                AccountScreenKt.renderToggleRow(presentation, onToggle, onConfirm, onCancel, composer,
                        q0.d_2.e0(385));
                break;
            }

            case 2: {
                CommercePhase phase = (CommercePhase) this.owner;
                MembershipEntry memberEntry = (MembershipEntry) this.first;
                Function0 onPrimary = (Function0) this.second;
                Function0 onSecondary = (Function0) this.third;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                AccountScreenKt.renderMembershipPhase(phase, memberEntry, onPrimary, onSecondary, composer,
                        q0.d_2.e0(3073));
                break;
            }

            case 3: {
                String message = (String) this.owner;
                Function0 onConfirm = (Function0) this.first;
                Function0 onDismiss = (Function0) this.second;
                Function0 onCancel = (Function0) this.third;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                AccountScreenKt.showConfirmDialog(message, onConfirm, onDismiss, onCancel, composer, q0.d_2.e0(49));
                break;
            }

            default: {
                VersionGateState versionGate = (VersionGateState) this.owner;
                Function0 dismiss = (Function0) this.first;
                Function1 update = (Function1) this.second;
                Function0 snooze = (Function0) this.third;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                SharedHelpersKt.showUpdatePrompt(versionGate, dismiss, update, snooze, C0.n_2.a, composer,
                        q0.d_2.e0(1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
