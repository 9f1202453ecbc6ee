/*
 * Matches WeChat app ids: "wx" followed by 6 to 30 ASCII letters or digits.
 */
package app.commerce;

import kotlin.text.Regex;

public abstract class WechatPatterns {
    public static final Regex WX_APP_ID_PATTERN = new Regex("^wx[A-Za-z0-9]{6,30}$");
}
