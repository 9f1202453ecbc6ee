/*
 * Runs two callbacks in order on each invoke, $first then $second. Both classId branches do the
 * same, so classId does not change the behaviour.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SequenceAction implements Function0 {
    public final Function0 $first;
    public final Function0 $second;
    public final int classId;

    public SequenceAction(Function0 function0, Function0 function02, int i) {
        this.classId = i;
        this.$first = function0;
        this.$second = function02;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                // If $first throws, $second is skipped for that call.
                this.$first.invoke();
                this.$second.invoke();
                return Unit.INSTANCE;
            default:
                this.$first.invoke();
                this.$second.invoke();
                return Unit.INSTANCE;
        }
    }
}
