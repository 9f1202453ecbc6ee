/*
 * Holds the current promo copy, which starts as MembershipPromoCopy.DEFAULT when the class loads
 * and is volatile so a replacement is seen by all threads.
 */
package app.commerce;

public abstract class DefaultSettingsHolder {
    public static volatile MembershipPromoCopy promoCopy;

    static {
        MembershipPromoCopy.Companion.getClass();
        promoCopy = MembershipPromoCopy.DEFAULT;
    }
}
