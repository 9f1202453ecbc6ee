/*
 * Chooses between two callbacks when invoked, with classId selecting the rule. In variant 0,
 * action is called with the fallback as its argument when enabled is true and action is non-null;
 * otherwise fallback runs directly. Every other classId calls action only when enabled and
 * otherwise does nothing.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConditionalAction implements Function0 {
    public final Function1 $action;
    public final boolean $enabled;
    public final Function0 $fallback;
    public final int classId;

    public ConditionalAction(boolean z, Function1 function1, Function0 function0, int i) {
        this.classId = i;
        this.$enabled = z;
        this.$action = function1;
        this.$fallback = function0;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                boolean z = this.$enabled;
                Function0 fallback = this.$fallback;
                Function1 action = this.$action;
                // Example: enabled true with a null action still runs fallback, so this branch
                // never dereferences a null action.
                if (!z || action == null) {
                    fallback.invoke();
                } else {
                    action.invoke(fallback);
                }
                return Unit.INSTANCE;
            default:
                // This branch has no null check, so a null $action with $enabled true throws
                // NullPointerException.
                if (this.$enabled) {
                    this.$action.invoke(this.$fallback);
                }
                return Unit.INSTANCE;
        }
    }
}
