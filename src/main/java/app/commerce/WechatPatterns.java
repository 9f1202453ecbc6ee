package app.commerce;

import m5.j_2;

public abstract class WechatPatterns {
    /**
     * "wx" plus 6 to 30 ASCII letters or digits, so 8 to 32 characters in total.
     */
    public static final j_2 WX_APP_ID_PATTERN = new j_2("^wx[A-Za-z0-9]{6,30}$");
}
