package app.account;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

public final class PredicateAdapter implements Predicate {
    public final Function1 predicate;
    public final int kind;

    public PredicateAdapter(Function1 predicate, int kind) {
        this.kind = kind;
        this.predicate = predicate;
    }

    @Override
    public boolean test(Object obj) {
        // Both kinds cast to ExpiryFilter and unbox the result, so another predicate type or a
        // null result throws.
        switch (kind) {
            case 0: {
                return (Boolean) ((ExpiryFilter) predicate).invoke(obj);
            }
            default: {
                Function1 predicate = this.predicate;
                return (Boolean) ((ExpiryFilter) predicate).invoke(obj);
            }
        }
    }
}
