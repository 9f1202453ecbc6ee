/*
 * Holds a logo string, an e5.a_2 action and flag bits, and when invoked with two arguments renders
 * AccountTopBar when $switching is 0 or TitleBar for any other value, then returns R4.A_2.a.
 */
package app.remote.ui;

public final class ActionWrapper implements e5.e_2 {
    public final int $switching;
    public final String $logo;
    public final e5.a_2 $actions;
    public final int $$changed;

    public ActionWrapper(String logo, e5.a_2 actions, int changed, int switching) {
        this.$switching = switching;
        this.$logo = logo;
        this.$actions = actions;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object captured) {
        // A first argument that is not q0.o_2 or a second that is not a Number throws
        // ClassCastException; the number's value is ignored.
        q0.o_2 composer2 = (q0.o_2) composer;
        ((Number) captured).intValue();
        switch (this.$switching) {
            case 0:
                // $$changed is passed with bit 0 forced on, so 4 goes on as 5 and 5 stays 5.
                AccountScreenKt.AccountTopBar(this.$logo, this.$actions, composer2,
                        q0.d_2.e0(this.$$changed | 1));
                break;
            default:
                TitleBarKt.TitleBar(this.$logo, this.$actions, composer2,
                        q0.d_2.e0(this.$$changed | 1));
                break;
        }
        return R4.A_2.a;
    }
}
