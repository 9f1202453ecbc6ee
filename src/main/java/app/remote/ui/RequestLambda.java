/*
 * Stores the arguments for one of three list-row render calls and replays them when invoked with
 * two values, the constructor fixing kind. Kind 0 calls AccountScreenKt.renderSelectableList, kind
 * 1 AppBarComponents.renderSelectionRow, and kind 2, reached through the default branch,
 * AppBarComponents.renderPlanLimitRow. first, second and third change type with kind, so each cast
 * in invoke holds only for the constructor that set that kind; flag1, flag2, callback and count
 * are forwarded in all three.
 */
package app.remote.ui;

import R4.Unit;
import app.account.SessionPlanLimits;

import java.util.ArrayList;
import java.util.Set;

public final class RequestLambda implements e5.Function2 {
    public final e5.Function1 callback;
    public final Integer count;
    public final boolean flag1;
    public final boolean flag2;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind 1 puts the media choices in first, the label provider in second and the K2.n_2 value in
     * third.
     */
    public RequestLambda(RemoteMediaChoices remoteMediaChoices, boolean z, LabelProvider labelProvider, e5.Function1 function1, Integer num, boolean z2, K2.n_2 sampleBuffer, int i) {
        this.kind = 1;
        this.first = remoteMediaChoices;
        this.flag1 = z;
        this.second = labelProvider;
        this.callback = function1;
        this.count = num;
        this.flag2 = z2;
        this.third = sampleBuffer;
    }

    /**
     * Kind 2 uses the same slots as kind 1 for the flags, provider and callback, but puts a String
     * in first and the plan limits in third.
     */
    public RequestLambda(String str, boolean z, LabelProvider labelProvider, e5.Function1 function1, SessionPlanLimits sessionPlanLimits, boolean z2, Integer num, int i) {
        this.kind = 2;
        this.first = str;
        this.flag1 = z;
        this.second = labelProvider;
        this.callback = function1;
        this.third = sessionPlanLimits;
        this.flag2 = z2;
        this.count = num;
    }

    /**
     * Kind 0 stores the list in second and the Set in third; count is a boxed Integer and is
     * forwarded as is, null included.
     */
    public RequestLambda(String str, ArrayList arrayList, Integer num, e5.Function1 function1, boolean z, boolean z2, Set set, int i) {
        this.kind = 0;
        this.first = str;
        this.second = arrayList;
        this.count = num;
        this.callback = function1;
        this.flag1 = z;
        this.flag2 = z2;
        this.third = set;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Every branch casts the second argument to Integer, so anything else throws
        // ClassCastException and null throws NullPointerException; its value is then dropped.
        switch (this.kind) {
            case 0:
                ((Integer) obj2).getClass();
                AccountScreenKt.renderSelectableList(
                        (String) this.first,
                        (ArrayList) this.second,
                        this.count,
                        this.callback,
                        this.flag1,
                        this.flag2,
                        (Set) this.third,
                        (q0.o_2) obj,
                        q0.d_2.e0(196609));
                break;
            case 1:
                ((Integer) obj2).getClass();
                AppBarComponents.renderSelectionRow(
                        (RemoteMediaChoices) this.first,
                        this.flag1,
                        (LabelProvider) this.second,
                        this.callback,
                        this.count,
                        this.flag2,
                        (K2.n_2) this.third,
                        (q0.o_2) obj,
                        q0.d_2.e0(1));
                break;
            default:
                ((Integer) obj2).getClass();
                AppBarComponents.renderPlanLimitRow(
                        (String) this.first,
                        this.flag1,
                        (LabelProvider) this.second,
                        this.callback,
                        (SessionPlanLimits) this.third,
                        this.flag2,
                        this.count,
                        (q0.o_2) obj,
                        q0.d_2.e0(1));
                break;
        }
        return Unit.INSTANCE;
    }

    public final int kind;
}
