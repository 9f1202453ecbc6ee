/*
 * Wraps a title string and a composable content value and hands them to one of three section-style
 * composables, chosen by the variant given at construction.
 */
package app.remote.ui;

import app.widgets.TopeditComposable;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PairedLambda implements Function2 {
    public final int switching_field;
    public final String title;
    public final y0.a_2 content;

    /**
     * The third int is not stored, so only the variant affects which call invoke makes.
     */
    public PairedLambda(String str, y0.a_2 composableLambda, int ignored, int variant) {
        this.switching_field = variant;
        this.title = str;
        this.content = composableLambda;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        // 0 calls AccountScreenKt.sectionHeader, 1 calls AppBarComponents.SectionHeader, and any
        // other value calls TopeditComposable.TitledCard.
        switch (this.switching_field) {
            case 0:
                ((Integer) p1).intValue();
                // Every branch passes the fixed value 49 through q0.d_2.e0, whatever the
                // constructor received.
                AccountScreenKt.sectionHeader(this.title, this.content, (q0.o_2) p0, q0.d_2.e0(49));
                break;
            case 1:
                ((Integer) p1).intValue();
                AppBarComponents.SectionHeader(this.title, this.content, (q0.o_2) p0, q0.d_2.e0(49));
                break;
            default:
                ((Integer) p1).intValue();
                TopeditComposable.TitledCard(this.title, this.content, (q0.o_2) p0, q0.d_2.e0(49));
                break;
        }
        return Unit.INSTANCE;
    }
}
