package base;

/**
 * Base of the shared default-value holders (DefaultValues); it keeps the int its subclass is built with.
 * What that int selects appears nowhere in the first commit: it is only stored (a guess).
 */
public abstract class DefaultBase {
    public final int kind;

    protected DefaultBase(int kind) {
        this.kind = kind;
    }
}
