/*
 * Holds one shared constant: the fixed offset eight hours ahead of UTC.
 */
package app.commerce;

import java.time.ZoneOffset;

public abstract class CommerceTimeZones {
    public static final ZoneOffset CHINA_OFFSET = ZoneOffset.ofHours(8);
}
