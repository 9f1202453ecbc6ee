/*
 * Stores the arguments for one of two composables in shared Object fields and replays them on
 * invoke. The first constructor feeds TerminalScreen.SessionTabs, used by kinds 0 and 1, with a
 * list, a string, callbacks and a count. The second constructor fixes kind to 2 and feeds C.e_2.h
 * with a modifier, an n0.U_2, an ActionType and a y0.a_2. The fields are reused across both
 * layouts, so their names fit only the first one.
 */
package app.ui;

import app.action.ActionType;

import java.util.List;

public final class SettingsContentLambda implements e5.e_2 {
    public final int kind;
    public final Object label;
    public final boolean enabled;
    public final Object action;
    public final R4.e_2 onChange;
    public final int count;
    public final Object settings;
    public final e5.a_2 onDismiss;

    /**
     * The seventh int is kept as count, the eighth is dropped and the ninth becomes kind. Callers
     * must pass 0 or 1 here, because the default branch casts settings to C0.q_2, which a List
     * cannot be cast to.
     */
    public SettingsContentLambda(List list, String str, boolean z, e5.c_2 function1, e5.a_2 function0, e5.c_2 function12, int i, int i2, int i3) {
        this.kind = i3;
        this.settings = list;
        this.label = str;
        this.enabled = z;
        this.action = function1;
        this.onDismiss = function0;
        this.onChange = function12;
        this.count = i;
    }

    /**
     * The first int is dropped and the second becomes count, which C.e_2.h receives as its final
     * argument.
     */
    public SettingsContentLambda(e5.a_2 function0, C0.q_2 modifier, boolean z, n0.U_2 appearance, ActionType actionType, y0.a_2 composableLambda, int i, int i2) {
        this.kind = 2;
        this.onDismiss = function0;
        this.settings = modifier;
        this.enabled = z;
        this.label = appearance;
        this.action = actionType;
        this.onChange = composableLambda;
        this.count = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                List list = (List) this.settings;
                String str = (String) this.label;
                e5.c_2 function1 = (e5.c_2) this.action;
                e5.c_2 function12 = (e5.c_2) this.onChange;
                q0.o_2 composer = (q0.o_2) obj;
                ((Integer) obj2).getClass();
                TerminalScreen.SessionTabs(list, str, this.enabled, function1, this.onDismiss, function12, this.count, composer, q0.d_2.e0(196609));
                break;
            // Kind 1 makes exactly the same SessionTabs call as kind 0.
            case 1:
                List list2 = (List) this.settings;
                String str2 = (String) this.label;
                e5.c_2 function13 = (e5.c_2) this.action;
                e5.c_2 function14 = (e5.c_2) this.onChange;
                q0.o_2 composer2 = (q0.o_2) obj;
                ((Integer) obj2).getClass();
                TerminalScreen.SessionTabs(list2, str2, this.enabled, function13, this.onDismiss, function14, this.count, composer2, q0.d_2.e0(196609));
                break;
            default:
                e5.a_2 function0 = this.onDismiss;
                C0.q_2 modifier = (C0.q_2) this.settings;
                boolean z = this.enabled;
                n0.U_2 appearance = (n0.U_2) this.label;
                ActionType actionType = (ActionType) this.action;
                y0.a_2 composableLambda = (y0.a_2) this.onChange;
                q0.o_2 composer3 = (q0.o_2) obj;
                ((Integer) obj2).getClass();
                // Unlike the SessionTabs branches, count is passed after the flags value rather
                // than before the composer.
                C.e_2.h(function0, modifier, z, appearance, actionType, composableLambda, composer3, q0.d_2.e0(1572865), this.count);
                break;
        }
        return R4.A_2.a;
    }
}
