/*
 * Holds the arguments for one of three UI render calls and replays them when invoked with two
 * values; the constructor used fixes kind, and invoke routes the stored fields to the matching
 * call. Kind 0 renders AttachmentUiKt.PhoneNumberField, kind 1 AttachmentUiKt.attachmentSheet and
 * kind 2 AppBarComponents.TopAppBar. The first invoke argument is cast to q0.o_2 and forwarded.
 * first, second and third hold different types per kind, so the casts in invoke succeed only when
 * kind matches the constructor that filled them.
 */
package app.remote.ui;

import R4.Unit;

public final class ActionLambda2 implements e5.Function2 {
    public final e5.Function0 callback;
    public final boolean flag1;
    public final boolean flag2;
    public final Object first;
    public final Object second;
    public final R4.e_2 third;

    /**
     * Sets kind 2, which invoke handles in its default branch; the title string lands in second
     * and the second callback in third.
     */
    public ActionLambda2(ScreenPage screenPage, String str, boolean z, boolean z2, e5.Function0 function0, e5.Function0 function02, int i) {
        this.kind = 2;
        this.first = screenPage;
        this.second = str;
        this.flag1 = z;
        this.flag2 = z2;
        this.callback = function0;
        this.third = function02;
    }

    /**
     * Kind 1 stores the attachment state in second and the second and third callbacks in first and
     * third, an order invoke mirrors when it casts them back.
     */
    public ActionLambda2(RemoteImageAttachmentState remoteImageAttachmentState, boolean z, boolean z2, e5.Function0 function0, e5.Function0 function02, e5.Function0 function03, int i) {
        this.kind = 1;
        this.second = remoteImageAttachmentState;
        this.flag1 = z;
        this.flag2 = z2;
        this.callback = function0;
        this.first = function02;
        this.third = function03;
    }

    public ActionLambda2(String str, e5.Function1 function1, String str2, boolean z, boolean z2, e5.Function0 function0, int i) {
        this.kind = 0;
        this.second = str;
        this.third = function1;
        this.first = str2;
        this.flag1 = z;
        this.flag2 = z2;
        this.callback = function0;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each branch first casts the second argument to Integer, so a non-Integer throws
        // ClassCastException and null throws NullPointerException at getClass; the number itself
        // is never used.
        switch (this.kind) {
            case 0:
                ((Integer) obj2).getClass();
                AttachmentUiKt.PhoneNumberField((String) this.second, (e5.Function1) this.third, (String) this.first, this.flag1, this.flag2, this.callback, (q0.o_2) obj, q0.d_2.e0(3121));
                break;
            case 1:
                ((Integer) obj2).getClass();
                AttachmentUiKt.attachmentSheet(
                        (RemoteImageAttachmentState) this.second,
                        this.flag1,
                        this.flag2,
                        this.callback,
                        (e5.Function0) this.first,
                        (e5.Function0) this.third,
                        (q0.o_2) obj,
                        q0.d_2.e0(1));
                break;
            default:
                ((Integer) obj2).getClass();
                AppBarComponents.TopAppBar(
                        (ScreenPage) this.first,
                        (String) this.second,
                        this.flag1,
                        this.flag2,
                        this.callback,
                        (e5.Function0) this.third,
                        (q0.o_2) obj,
                        q0.d_2.e0(196609));
                break;
        }
        return Unit.INSTANCE;
    }

    public final int kind;
}
