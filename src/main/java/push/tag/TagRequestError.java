/*
 * Throwable subclass carrying a message; since it is not an Exception, catch (Exception) clauses
 * do not intercept it.
 */
package push.tag;

public final class TagRequestError extends Throwable {

    public TagRequestError(String msg) {
        super(msg);
    }

}
